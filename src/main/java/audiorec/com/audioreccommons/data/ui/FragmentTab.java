/*
 * Describes a tab by id, fragment class and a title resolved once from a string resource at
 * construction; toString yields that title.
 */
package audiorec.com.audioreccommons.data.ui;

import android.support.v4.app.Fragment;

import audiorec.com.audioreccommons.settings.AppContext;

public class FragmentTab<T extends Fragment> {
    private String title;
    private Class<T> fragmentClass;
    private int id;

    /**
     * Needs AppContext.appContext set, and stringId must name a string resource.
     */
    public FragmentTab(int tabId, int stringId, Class<T> fragmentClass) {
        this.id = tabId;
        this.title = AppContext.appContext.getString(stringId);
        this.fragmentClass = fragmentClass;
    }

    public int getId() {
        return id;
    }

    public Class<T> getFragmentClass() {
        return fragmentClass;
    }

    @Override
    public String toString() {
        return title;
    }
}
