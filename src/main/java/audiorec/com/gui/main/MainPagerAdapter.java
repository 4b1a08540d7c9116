/*
 * Pager adapter with exactly two pages, the recorder at position 0 and the player at position 1,
 * which also keeps the live fragment for each position so callers can reach the current page.
 * instantiateItem and destroyItem keep that list in step with the pager, and getFragmentAt reads
 * it.
 */
package audiorec.com.gui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import audiorec.com.gui.playback.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;
import audiorec.com.gui.views.FragmentPagerBase;

import com.audioRec.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MainPagerAdapter extends FragmentPagerBase {

    /**
     * Pre-filled with two nulls so set at position 0 or 1 works; an empty list would throw
     * IndexOutOfBoundsException on set.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>(Arrays.asList(null, null));

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public Fragment getItem(int position) {
        // Only 0 and 1 are ever asked for, since getCount returns 2.
        switch(position) {
            case 0:
                return new RecorderFragment();

            case 1:
                return new PlayerFragment();

            default:
                return null;
        }
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // getFragmentAt reads this list by page position.
        fragments.set(position, fragment);
        return fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the slot makes getFragmentAt return null for a destroyed page instead of a
        // stale fragment.
        fragments.set(position, null);
        super.destroyItem(container, position, object);
    }


    @Override
    public int getCount() {
        return 2;
    }


    /**
     * Returns null when position is past the list or its page has not been instantiated yet.
     */
    public Fragment getFragmentAt(int position) {
        // For example, position 5 gives null from the size check, and position 1 gives null if the
        // player page was never instantiated.
        return (fragments != null && position < fragments.size()) ? fragments.get(position) : null;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                // Titles come from the application singleton's context, so they do not need a
                // reference to an activity.
                return AudioRecApplication.getInstance().getApplicationContext().getString(R.string.recorder_tab_name);

            case 1:
                return AudioRecApplication.getInstance().getApplicationContext().getString(R.string.recs);

            default:
                return super.getPageTitle(position);
        }
    }
}
