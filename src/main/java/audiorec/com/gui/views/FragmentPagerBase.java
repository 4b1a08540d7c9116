package audiorec.com.gui.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Defaults for subclasses: getItem gives null for every position and getCount gives 0.
 */
public abstract class FragmentPagerBase extends FragmentPagerAdapter {
    @Override
    public Fragment getItem(int position){
        return null;
    }
    public    FragmentPagerBase(FragmentManager fm){
        super(fm);
    }

    @Override
    public int getCount() {
        return 0;
    }
}
