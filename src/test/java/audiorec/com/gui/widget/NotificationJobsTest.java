/*
 * Checks that the recorder and player notifications' action buttons, and the home-screen widget's
 * button, really drive recording and playback. Each button is pressed the way the system would, by
 * sending its PendingIntent or clicking the widget's rendered view. The test then polls the
 * RecordingController or PlaybackManager singleton on the main looper until the expected state
 * appears. setUp supplies a fake microphone, a recordings directory with free space and a fresh
 * activity. Any test that records must first call recorderForNextBind so the app's bind finds a
 * service.
 */
package audiorec.com.gui.widget;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.audioRec.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.ActionsJobsTest;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.services.RecorderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the recorder and player notifications' buttons, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private Application app;
    private File dir;
    private ActivityController<AudioRecActivity> activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        dir = new File(app.getFilesDir(), "recordings");
        dir.mkdirs();
        Prefs.getInstance().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        // Reports enough free blocks in the recordings directory for the recorder to run.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        // A microphone giving a steady level at about real-time pace.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every byte is 3, so the recorded audio is a constant non-silent level.
                Arrays.fill(data, offset, offset + size, (byte) 3);
                SystemClock.sleep(5);
                return size;
            }
        });
        // Singletons outlive an earlier test's application: drop its player binding.
        PlaybackManager.getInstance().stopPlayerService();
        activity = Robolectric.buildActivity(AudioRecActivity.class).setup();
    }

    // The system creates RecorderService when the app binds it; here it is made for the next bind.
    private void recorderForNextBind() {
        // Each call builds a new service instance, so it must come before each start that binds,
        // never after it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                Robolectric.setupService(RecorderService.class).onBind(null));
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
        // Clears the fake microphone so later tests start without it.
        ShadowAudioRecord.clearSource();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification last posted under this id, as the shadow NotificationManager
        // records it.
        return shadowOf(manager).getNotification(id);
    }

    private static String titles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // Titles are joined with single spaces, and the trailing one is trimmed, for example
            // "Pause Stop".
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    /** Taps a notification button the way the system does: sends its PendingIntent. */
    private static void tap(Notification notification, int index) throws Exception {
        notification.actions[index].actionIntent.send();
        // Runs the work the sent intent posts to the main looper, so state has changed by the time
        // tap returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 150 rounds of 20 ms real time, about 3 s, advancing the looper each round.
     * Package visibility lets other tests here reuse it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private static Callable<Boolean> recording(final boolean running) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True when the recording state matches the wanted value.
                return RecordingController.getInstance().isRecording() == running;
            }
        };
    }

    @Test
    public void recorderNotificationPausesAndStopsTheRecording() throws Exception {
        // The number of saved recordings before the test, used to count the one made here.
        int before = RecordingManager.getInstance().reloadRecordings().size();
        recorderForNextBind();
        RecordingController.getInstance().startRecording();
        waitFor(recording(true));
        // While recording, notification 1 offers Pause then Stop, so index 0 is Pause and index 1
        // is Stop.
        assertEquals("Pause Stop", titles(notification(1)));

        tap(notification(1), 0);
        waitFor(recording(false));
        // A pause also counts as not recording, so isPaused is what separates it from a stop.
        assertTrue(RecordingController.getInstance().isPaused());
        assertEquals("Resume Stop", titles(notification(1)));

        tap(notification(1), 1);
        waitFor(new Callable<Boolean>() {
            // Stopping clears the paused state.
            public Boolean call() {
                return !RecordingController.getInstance().isPaused();
            }
        });
        // Exactly one new file was saved by the stop.
        assertEquals(before + 1, RecordingManager.getInstance().reloadRecordings().size());
    }

    @Test
    public void playerNotificationGoesToNextAndPreviousAndPauses() throws Exception {
        for (String name : new String[]{"first.wav", "second.wav"}) {
            File file = ActionsJobsTest.wav(new File(dir, name));
            // Gives each file a 10000 ms duration and no preparation delay for the shadow
            // MediaPlayer.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Playback starts from the first recording in the reloaded list, and its path is kept for
        // comparison.
        final String first = RecordingManager.getInstance().reloadRecordings().get(0).getPath();
        ShadowLooper.idleMainLooper();
        PlaybackManager.getInstance().setCurrentRecording(RecordingManager.getInstance().getRecordings().get(0));
        PlaybackManager.getInstance().togglePlayback(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackManager.getInstance().isPlaying();
            }
        });
        // Notification 2 orders its buttons Previous, Pause, Next, which gives the indices tapped
        // below.
        assertEquals("Previous Pause Next", titles(notification(2)));

        tap(notification(2), 2);
        // Next moves away from the first recording, and Previous then returns to it.
        assertNotEquals(first, PlaybackManager.getInstance().getCurrentRecording().getPath());
        tap(notification(2), 0);
        assertEquals(first, PlaybackManager.getInstance().getCurrentRecording().getPath());

        tap(notification(2), 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PlaybackManager.getInstance().isPlaying();
            }
        });
    }

    @Test
    public void widgetButtonStartsAndStopsARecordingAndShowsTheState() throws Exception {
        recorderForNextBind();
        // Renders the widget from its layout and returns the id used to read its view back.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecordingWidgetProvider.class, R.layout.recording_widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);

        widget.findViewById(R.id.widget_record_button).performClick();
        waitFor(recording(true));
        // The view is fetched again after each state change so its text shows the widget's latest
        // update.
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("Recording", ((TextView) widget.findViewById(R.id.widget_status_textView)).getText().toString());

        widget.findViewById(R.id.widget_record_button).performClick();
        waitFor(recording(false));
        // The second press stops the recording rather than pausing it.
        assertFalse(RecordingController.getInstance().isPaused());
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // When no recording is running, the status text is empty.
        assertEquals("", ((TextView) widget.findViewById(R.id.widget_status_textView)).getText().toString());
    }
}
