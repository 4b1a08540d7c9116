/*
 * Checks the main screen under Robolectric with native graphics. The launched activity's pager
 * must hold the recorder and recordings tabs, each with a created view, and a capture of the
 * window must be written. The what's-new dialog must appear on the first launch only. A second
 * test turns to the recordings page and recreates the activity, then checks that each position
 * still maps to its fragment type. A third feeds every drawer item to the activity's selection
 * handler and reads the intent that each one started.
 */
package audiorec.com.gui.main;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;

import com.audioRec.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import audiorec.com.gui.activities.CloudConfigActivity;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.playback.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;
import audiorec.com.gui.settings.SettingsActivityNew;
import audiorec.com.gui.settings.aboutUs.AboutUsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void startShowsRecorderAndPlayerTabs() throws Exception {
        Activity activity = AppLauncher.launch();
        assertTrue(activity instanceof AudioRecActivity);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
        assertEquals("Recorder", adapter.getPageTitle(0).toString());
        assertEquals("Recordings", adapter.getPageTitle(1).toString());
        assertTrue(adapter.getFragmentAt(0) instanceof RecorderFragment);
        assertTrue(adapter.getFragmentAt(1) instanceof PlayerFragment);
        // Both pages must have inflated views, including the second one, even though only the
        // first is on screen.
        assertNotNull(adapter.getFragmentAt(0).getView());
        assertNotNull(adapter.getFragmentAt(1).getView());

        // The capture is written under target. A file longer than zero bytes shows that the window
        // actually drew in native graphics mode.
        File png = AppLauncher.saveWindow(activity, new File("target/main_screen.png"));
        assertTrue(png.length() > 0);

        // The what's-new dialog shows on the first start only.
        assertNotNull(((AudioRecActivity) activity).getSupportFragmentManager().findFragmentByTag("DIALOG_ID_WHATS_NEW"));
        // The second launch happens in the same test and must find no dialog, so this check
        // depends on the state left behind by the first launch.
        AudioRecActivity again = (AudioRecActivity) AppLauncher.launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_WHATS_NEW"));
    }

    @Test
    public void pagesKeepTheirPositionsWhenRestoredOnTheRecordings() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the pager is
        // moved to page 1 without animation.
        ActivityController<AudioRecActivity> controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // recreate() rebuilds the activity with saved state, as a configuration change does.
        // Idling the main looper lets the restored fragments attach before the adapter is read.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // After the restore, position 0 must still be the recorder and position 1 the player, even
        // though page 1 was current when state was saved.
        MainPagerAdapter adapter = (MainPagerAdapter) ((ViewPager) controller.get().findViewById(R.id.viewPager)).getAdapter();
        assertTrue(adapter.getFragmentAt(0) instanceof RecorderFragment);
        assertTrue(adapter.getFragmentAt(1) instanceof PlayerFragment);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        AudioRecActivity activity = (AudioRecActivity) AppLauncher.launch();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The two arrays are parallel: item i must start the activity screens[i].
        int[] items = {R.id.nav_settings, R.id.nav_recs_folder, R.id.nav_cloud, R.id.nav_about};
        Class<?>[] screens = {SettingsActivityNew.class, ARFileExplorerActivity.class, CloudConfigActivity.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            // getNextStartedActivity pops the started intents in order, so each pass reads only
            // the intent that its own item started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share_audiorec));
        // Sharing starts a chooser, and the actual share intent is wrapped inside it under
        // EXTRA_INTENT. Its text must be the app's store page for this package.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.audioRec.pro", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rate_us));
        // Rating starts an intent whose data is the market-scheme address for the same package.
        assertEquals("market://details?id=com.audioRec.pro", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
