/*
 * Base for the app's fragments, adding a stateSaved flag plus abstract hooks for building views,
 * refreshing content and handling the back key.
 */
package audiorec.com.gui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * True from onSaveInstanceState until the next onResume, which lets subclasses tell whether
     * the state has already been saved.
     */
    protected boolean stateSaved;

    public abstract void initViews();
    public abstract void updateContent();
    public abstract boolean handleBackPress();

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
