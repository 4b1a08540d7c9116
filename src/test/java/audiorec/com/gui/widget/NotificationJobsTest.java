package audiorec.com.gui.widget;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.audioRec.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.dialogs.ActionsJobsTest;
import audiorec.com.gui.main.AppLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the recorder and player notifications' buttons, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppLauncher.launch();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static String titles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    /** Taps a notification button the way the system does: sends its PendingIntent. */
    private static void tap(Notification notification, int index) throws Exception {
        notification.actions[index].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private static Callable<Boolean> recording(final boolean running) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return RecordingController.getInstance().isRecording() == running;
            }
        };
    }

    @Test
    public void recorderNotificationPausesAndStopsTheRecording() throws Exception {
        int before = RecordingManager.getInstance().reloadRecordings().size();
        RecordingController.getInstance().startRecording();
        waitFor(recording(true));
        assertEquals("Pause Stop", titles(notification(1)));

        tap(notification(1), 0);
        waitFor(recording(false));
        assertTrue(RecordingController.getInstance().isPaused());
        assertEquals("Resume Stop", titles(notification(1)));

        tap(notification(1), 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !RecordingController.getInstance().isPaused();
            }
        });
        assertEquals(before + 1, RecordingManager.getInstance().reloadRecordings().size());
    }

    @Test
    public void playerNotificationGoesToNextAndPreviousAndPauses() throws Exception {
        File dir = PathsFactory.getInstance().getRecordingDir();
        ActionsJobsTest.wav(new File(dir, "first.wav"));
        ActionsJobsTest.wav(new File(dir, "second.wav"));
        final ARRecording first = RecordingManager.getInstance().reloadRecordings().get(0);
        PlaybackManager.getInstance().setRecording(first);
        PlaybackManager.getInstance().togglePlayback(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackManager.getInstance().isPlaying();
            }
        });
        assertEquals("Previous Pause Next", titles(notification(2)));

        tap(notification(2), 2);
        assertNotEquals(first, PlaybackManager.getInstance().getCurrentRecording());
        tap(notification(2), 0);
        assertEquals(first, PlaybackManager.getInstance().getCurrentRecording());

        tap(notification(2), 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PlaybackManager.getInstance().isPlaying();
            }
        });
    }

    @Test
    public void widgetButtonStartsAndStopsARecordingAndShowsTheState() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecordingWidgetProvider.class, R.layout.recording_widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);

        widget.findViewById(R.id.widget_record_button).performClick();
        waitFor(recording(true));
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("Recording", ((TextView) widget.findViewById(R.id.widget_status_textView)).getText().toString());

        widget.findViewById(R.id.widget_record_button).performClick();
        waitFor(recording(false));
        assertFalse(RecordingController.getInstance().isPaused());
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("", ((TextView) widget.findViewById(R.id.widget_status_textView)).getText().toString());
    }
}
