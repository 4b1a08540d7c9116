/*
 * Runs the recorder tab against Robolectric's audio and media shadows. setUp points the recordings
 * folder at the app's files dir, fakes its free space and installs a microphone with a steady
 * level, or one that yields nothing when silentMic is set. It then keeps the RecorderFragment of
 * page 0. Each recording test first creates a RecorderService and registers its binder for the
 * next bind, then clicks the fragment's buttons. Waits go through runFor and waitUntil, which
 * advance the main looper while real time passes, so the engine's threads make progress. Results
 * are read from the WAV files in the folder, RecordingController, views, dialogs, toasts and wake
 * locks.
 */
package audiorec.com.gui.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import audiorec.com.audioreccommons.data.SoundLevels;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.BaseRecorder;
import audiorec.com.audiorecengine.recorder.MediaRecorderBase;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainPagerAdapter;
import audiorec.com.gui.services.RecorderService;
import audiorec.com.gui.views.VUMeterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder tab as a user drives it: the mic button, pause, resume, abort and the file card's
 * menu, through RecordingController, the bound RecorderService and the engine, down to the file in
 * the recordings folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingJobsTest {

    private Application app;
    private File dir;
    private ActivityController<AudioRecActivity> activityController;
    private RecorderFragment fragment;
    private RecorderService service;
    /**
     * The audio source reads this flag on the recording thread, so it is volatile. When it is
     * true, every read returns 0 bytes.
     */
    private volatile boolean silentMic;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(app.getFilesDir(), "recordings");
        dir.mkdirs();
        // The dirs preference points the app at this folder, so every recording lands where
        // wavFiles() looks.
        Prefs.getInstance().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        // Registers ample free space for the folder. The low-storage test replaces this with 100
        // blocks.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        SettingsManager.getInstance().getSettings().initialize();
        // A microphone giving a steady level (samples of 1000), at about real-time pace, or nothing.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (silentMic) {
                    return 0;
                }
                // Each 16-bit sample is written as e8 03, low byte first, which is 1000. The i + 1
                // bound keeps an odd size from writing past its range.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) 0xe8;
                    data[i + 1] = (byte) 0x03;
                }
                // A 5 ms sleep per read paces the data roughly like a live microphone instead of
                // filling the file at once.
                pause(5);
                return size;
            }
        });
        activityController = Robolectric.buildActivity(AudioRecActivity.class).setup();
        ViewPager pager = (ViewPager) activityController.get().findViewById(R.id.viewPager);
        fragment = (RecorderFragment) ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(0);
        // The buttons' circular reveal never ends off a device; frames then run only as time is
        // advanced below.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Recorder events queued behind the paused frame must reach the singletons (unbind) first.
        runFor(100);
        activityController.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void micRecordsWavWithCounterAndMetersMovingAndStopSavesIt() throws Exception {
        startWithMic();
        VUMeterView meter = (VUMeterView) view(R.id.leftVUMeter);
        // Invalidations are cleared first, so only redraws during the 1.5 s run count.
        shadowOf(meter).clearWasInvalidated();
        runFor(1500);
        assertNotEquals("00:00:00", ((TextView) view(R.id.recorderCounterTextView1)).getText().toString());
        assertTrue(shadowOf(meter).wasInvalidated());

        click(R.id.mic_button);
        File wav = savedWav();
        boolean listed = false;
        // The saved file must appear in the manager's recording list, matched by path.
        for (Object r : RecordingManager.getInstance().getRecordings()) {
            listed |= ((ARRecording) r).getPath().equals(wav.getPath());
        }
        assertTrue(listed);
        assertEquals(View.VISIBLE, view(R.id.recording_file_card).getVisibility());
        // The card's name field shows the latest recording's base name.
        assertEquals(((ARRecording) RecordingManager.getInstance().getLatest()).getBaseName(),
                ((TextView) view(R.id.record_name_editText)).getText().toString());
    }

    @Test
    public void aacIsRecordedThroughMediaRecorderWithTheChosenSettings() throws Exception {
        SettingsHolder settings = SettingsManager.getInstance().getSettings();
        // The encoding is switched to AAC and saved before the mic is pressed.
        settings.getEncodingSetting().setValueAndNotify("AAC", true);
        settings.saveAll();
        startWithMic();
        // Reaches the platform MediaRecorder through BaseRecorder's private delegate field and
        // then the delegate's engine, so its shadow state can be checked.
        Field delegate = BaseRecorder.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        MediaRecorder recorder = ((MediaRecorderBase) ((RecorderDelegate) delegate
                .get(service.recordingController.recorderDelegate)).engine).getRecorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        assertTrue(shadow.getOutputPath().startsWith(dir.getPath()));
        // No pause button is offered while recording AAC.
        assertEquals(View.INVISIBLE, view(R.id.pause_button).getVisibility());

        click(R.id.mic_button);
        // Stopping must release the recorder and clear the controller's recording flag.
        waitUntil(() -> shadow.getState() == ShadowMediaRecorder.STATE_RELEASED);
        waitUntil(() -> !RecordingController.getInstance().isRecording());
    }

    @Test
    public void pauseThenResumeKeepsWritingTheSameFile() throws Exception {
        startWithMic();
        runFor(500);
        click(R.id.pause_button);
        waitUntil(() -> view(R.id.resume_button).getVisibility() == View.VISIBLE);
        // While paused, the header is already consistent, and 300 ms later the file has not grown.
        File paused = savedWav();
        long pausedLength = paused.length();
        runFor(300);
        assertEquals(pausedLength, paused.length());

        click(R.id.resume_button);
        waitUntil(() -> RecordingController.getInstance().isRecording());
        runFor(500);
        click(R.id.mic_button);
        File wav = savedWav();
        // Resume keeps writing the same file, which only grew.
        assertEquals(paused, wav);
        assertTrue(wav.length() > pausedLength);
    }

    @Test
    public void abortAfterConfirmationDeletesTheRecording() throws Exception {
        startWithMic();
        runFor(500);
        assertEquals(1, wavFiles().length);
        click(R.id.abort_button);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the abort dialog must produce the aborted toast. After 300 ms more of
        // running, the folder must hold no WAV.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.getString(R.string.recording_aborted_toast).equals(ShadowToast.getTextOfLatestToast()));
        runFor(300);
        assertEquals(0, wavFiles().length);
    }

    @Test
    public void continueRecordingFromTheFileMenuAppendsToTheWav() throws Exception {
        startWithMic();
        runFor(500);
        click(R.id.mic_button);
        File wav = savedWav();
        long firstLength = wav.length();
        // The card's name field must show the saved file's name before its overflow menu is used.
        waitUntil(() -> wav.getName().startsWith(((TextView) view(R.id.record_name_editText)).getText().toString()));

        click(R.id.overflow_button);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.item_continue_recording));
        runFor(200);
        DialogFragment continueDialog = (DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("append_dialog");
        // Confirming the continue dialog binds again, so a fresh service is registered for that
        // bind first.
        newServiceForNextBind();
        ((AlertDialog) continueDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> RecordingController.getInstance().isRecording());
        runFor(500);
        click(R.id.mic_button);
        assertEquals(wav, savedWav());
        assertTrue(wav.length() > firstLength);
        // Appending grows the original file and creates no second WAV.
        assertEquals(1, wavFiles().length);
    }

    @Test
    public void lowStorageWarningStopsTheRecording() throws Exception {
        // With only 100 blocks free, the warning dialog must appear with the 10 MB text. Recording
        // must stop, leaving one finalised WAV.
        ShadowStatFs.registerStats(dir, 100, 100, 100);
        newServiceForNextBind();
        click(R.id.mic_button);
        waitUntil(() -> activityController.get().getSupportFragmentManager()
                .findFragmentByTag("DIALOG_ID_REGULAR") != null);
        savedWav();
        assertFalse(RecordingController.getInstance().isRecording());
        Fragment warning = activityController.get().getSupportFragmentManager()
                .findFragmentByTag("DIALOG_ID_REGULAR");
        assertEquals(app.getString(R.string.low_disk_space_body, "10 MB"),
                shadowOf(((AlertDialog) ((DialogFragment) warning).getDialog())).getMessage().toString());
    }

    @Test
    public void recordingErrorReachesTheErrorDialog() throws Exception {
        // A silent mic yields no data. That must end in the empty-data error dialog, with no
        // recording running and no WAV left.
        silentMic = true;
        startWithMic();
        waitUntil(() -> activityController.get().getSupportFragmentManager()
                .findFragmentByTag("DIALOG_ID_ERROR") != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.recording_error_empty_data),
                shadowOf(dialog).getMessage().toString());
        assertFalse(RecordingController.getInstance().isRecording());
        assertEquals(0, wavFiles().length);
    }

    @Test
    public void keepScreenOnHoldsTheScreenOnlyWhileRecording() throws Exception {
        // The keep-screen-on preference takes effect once ACTION_SCREEN_SETTINGS_CHANGED is
        // broadcast locally. After that, a wake lock must be held only between start and stop.
        Prefs.getInstance().putBoolean(app.getString(R.string.keep_screen_on_recording_key), true);
        newServiceForNextBind();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_SCREEN_SETTINGS_CHANGED"));
        idle();
        assertFalse(screenHeldOn());

        click(R.id.mic_button);
        waitUntil(() -> RecordingController.getInstance().isRecording());
        assertTrue(screenHeldOn());
        click(R.id.mic_button);
        savedWav();
        waitUntil(() -> !screenHeldOn());
    }

    @Test
    public void cancelledPermissionRequestStartsNoRecording() throws Exception {
        newServiceForNextBind();
        // Empty permission and result arrays are what a cancelled permission request delivers, and
        // no recording may start from them.
        fragment.onRequestPermissionsResult(2, new String[0], new int[0]);
        runFor(300);
        assertFalse(RecordingController.getInstance().isRecording());
    }

    @Test
    public void meterEmptiesWhenTheLevelFalls() {
        VUMeterView meter = (VUMeterView) view(R.id.leftVUMeter);
        // A high level followed by 0: the meter must still redraw after the drop.
        meter.onLevels(new SoundLevels(30000));
        idle();
        shadowOf(meter).clearWasInvalidated();
        meter.onLevels(new SoundLevels(0));
        idle();
        assertTrue(shadowOf(meter).wasInvalidated());
    }

    @Test
    public void comingBackToTheTabKeepsOneSettingsReceiver() throws Exception {
        int registered = settingsReceivers();
        // A full pause, stop, start and resume cycle must not register a second settings receiver.
        activityController.pause().stop().start().resume();
        assertEquals(registered, settingsReceivers());
    }

    private static boolean screenHeldOn() {
        // The latest wake lock stands for the app's own. Null means none was made.
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private int settingsReceivers() throws Exception {
        // Reads LocalBroadcastManager's private mActions map, which maps each action to its
        // receiver records, and counts the records for ACTION_SETTINGS_CHANGED.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get("ACTION_SETTINGS_CHANGED").size();
    }

    // The system creates RecorderService when the app binds it; here it is made for the next bind.
    private void newServiceForNextBind() {
        // setupService creates and starts the service. Its binder is then returned for any bind to
        // the RecorderService component.
        service = Robolectric.setupService(RecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.onBind(null));
    }

    private void startWithMic() throws Exception {
        newServiceForNextBind();
        click(R.id.mic_button);
        waitUntil(() -> RecordingController.getInstance().isRecording());
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private File[] wavFiles() {
        return dir.listFiles((d, name) -> name.endsWith(".wav"));
    }

    /** Waits for the one WAV in the folder to hold a header whose sizes match its data. */
    private File savedWav() throws Exception {
        waitUntil(() -> {
            File[] files = wavFiles();
            // A file shorter than 44 bytes has no complete header yet.
            if (files.length != 1 || files[0].length() < 44) {
                return false;
            }
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The file counts as finalised when the RIFF size at offset 4 is length − 8 and the
            // data size at offset 40 is length − 44. For example, a 16044-byte file needs 16036
            // and 16000.
            return header.getInt(4) == files[0].length() - 8 && header.getInt(40) == files[0].length() - 44;
        });
        return wavFiles()[0];
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // Tries up to 500 times with runFor(20) between, about 10 s. The final assert makes a
        // timeout fail.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            runFor(20);
        }
        assertTrue(condition.call());
    }

    private void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each step advances the main looper's clock by 10 ms and sleeps 10 ms of real time. This
        // keeps posted UI work roughly in step with the real recording threads.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pause(10);
        }
    }

    private void idle() {
        // Runs only what is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
