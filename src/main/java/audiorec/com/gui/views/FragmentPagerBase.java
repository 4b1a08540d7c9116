package audiorec.com.gui.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.t;

/**
 * Defaults for subclasses: a gives null for every position and b gives 0.
 */
public abstract class FragmentPagerBase extends t {
    @Override
    public Fragment a(int position){
        return null;
    }
    public    FragmentPagerBase(FragmentManager fm){
        super(fm);
    }

    @Override
    public int b() {
        return 0;
    }
}
