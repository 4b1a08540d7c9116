/*
 * Drives the settings screen and the recorder's quick settings sheet through their own dialogs and
 * clicks, then proves each change by making a real recording with the mic button and reading the
 * resulting file. setUp points the recordings directory at the app's files dir and reloads
 * settings and recordings before the main activity starts. openPreference builds the settings
 * activity lazily and clicks rows; choose and pressOk act on the dialog it opens. record feeds a
 * fake microphone, binds a hand-made RecorderService and waits on the main looper until the file
 * is complete. wav parses the little-endian header only once its size fields match the file
 * length.
 */
package audiorec.com.gui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.services.RecorderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and the recorder's quick settings sheet, each change checked on the next
 * recording made with the recorder tab's mic button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every fake microphone sample has this 16-bit level, so a gain's effect shows up directly in
     * the first sample of the data chunk.
     */
    private static final short SAMPLE = 1000;

    private Application app;
    private ActivityController<AudioRecActivity> mainController;
    private AudioRecActivity main;
    /**
     * Stays null until openPreference first needs it. JUnit makes a fresh instance per test, so
     * each test gets its own settings activity.
     */
    private SettingsActivityNew settings;

    @Before
    public void setUp() {
        // Permissions are granted before the activity starts so the recorder never has to ask for
        // them.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(app.getFilesDir(), "recordings");
        dir.mkdirs();
        // Recordings go to a directory under the app's files dir that setUp has just created.
        Prefs.getInstance().putString(app.getString(R.string.dirs_key), dir.getPath());
        // The settings and recordings as a freshly started app reads them.
        SettingsManager.getInstance().getSettings().initialize();
        RecordingManager.getInstance().reloadRecordings();
        // setup() drives the activity through create, start and resume.
        mainController = Robolectric.buildActivity(AudioRecActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void tearDown() {
        mainController.pause().stop().destroy();
        // Clears the fake microphone so it does not carry over into the next test.
        ShadowAudioRecord.clearSource();
    }

    private Preference openPreference(int keyId) {
        if (settings == null) {
            settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
            idle();
        }
        Preference preference = settings.findPreference(app.getString(keyId));
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity. Clicking a row opens the dialog of a DialogPreference
            // and flips a two-state preference. When the preference is not a row, nothing is
            // clicked, but it is still returned.
            if (rows.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // Lets posted work finish, such as showing the dialog or saving the value, before the
        // caller inspects it.
        idle();
        return preference;
    }

    private void choose(int keyId, String value) {
        ListPreference preference = (ListPreference) openPreference(keyId);
        ((AlertDialog) preference.getDialog()).getListView().performItemClick(null, preference.findIndexOfValue(value), 0);
        idle();
    }

    private void pressOk(Preference preference) {
        ((AlertDialog) ((DialogPreference) preference).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsScreenHoldsEveryPreferenceTheAppReads() {
        settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
        int[] keys = {R.string.quality_key, R.string.sample_rate_key, R.string.channel_config_key, R.string.gain_key,
                R.string.audio_source_key, R.string.mic_tuning_key, R.string.dirs_key, R.string.use_custom_naming_key,
                R.string.file_prefix_key, R.string.use_date_as_name_key, R.string.date_format_key,
                R.string.use_24_hours_format_key, R.string.ask_for_filename_key, R.string.show_confirmation_dialog_abort_key,
                R.string.external_player_key, R.string.show_notifications_key, R.string.keep_screen_on_recording_key,
                R.string.keep_screen_dimmed_recording_key, R.string.keep_screen_on_playing_key,
                R.string.keep_screen_dimmed_playing_key};
        // The message of each failure is the key, which names the preference that is missing.
        for (int key : keys) {
            assertNotNull(app.getString(key), settings.findPreference(app.getString(key)));
        }
        // getPreferenceCount counts only the screen's top-level entries. Together with the loop
        // above, this means the screen holds exactly these 20 preferences and no others.
        assertEquals(keys.length, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void aScreenSettingIsAnnouncedToTheServices() {
        List<Intent> announced = new ArrayList<>();
        // The receiver is registered before the click so that the single broadcast is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("ACTION_SCREEN_SETTINGS_CHANGED"));
        openPreference(R.string.keep_screen_on_recording_key);

        assertTrue(Prefs.getInstance().getBoolean(app.getString(R.string.keep_screen_on_recording_key), false));
        // Exactly one broadcast follows a single toggle.
        assertEquals(1, announced.size());
    }

    @Test
    public void choosingAacMakesTheNextRecordingAnMp4() throws Exception {
        ListPreference encoding = (ListPreference) openPreference(R.string.quality_key);
        ListView rows = ((AlertDialog) encoding.getDialog()).getListView();
        // Clicks the row view built by the dialog's own adapter for the "AAC" entry.
        rows.getAdapter().getView(encoding.findIndexOfValue("AAC"), null, rows).performClick();
        idle();

        assertTrue(record(main).getName().endsWith(".mp4"));
    }

    @Test
    public void aChosenSampleRateIsWrittenInTheNextWavHeader() throws Exception {
        choose(R.string.sample_rate_key, "22050");
        // The recorder's quick settings sheet shows the rate it holds and leaves it as it is.
        openSheet();

        // In a canonical WAV header, bytes 24–27 hold the sample rate as a little-endian int.
        assertEquals(22050, wav(record(main)).getInt(24));
    }

    @Test
    public void aGainOfSixDbMakesTheNextWavAboutTwiceAsLoud() throws Exception {
        Preference gain = openPreference(R.string.gain_key);
        // The slider runs from -20 dB in steps of 0.5 dB.
        ((SeekBar) ((AlertDialog) ((DialogPreference) gain).getDialog()).findViewById(R.id.seekBar1)).setProgress(52);
        pressOk(gain);

        // The first sample begins at byte 44, after the header. The check expects 2000 with a
        // tolerance of 20.
        assertEquals(2 * SAMPLE, wav(record(main)).getShort(44), 2 * SAMPLE / 100);
    }

    @Test
    public void aFilePrefixNamesTheNextRecording() throws Exception {
        EditTextPreference prefix = (EditTextPreference) openPreference(R.string.file_prefix_key);
        prefix.getEditText().setText("Talk");
        pressOk(prefix);

        // With the prefix "Talk", the first recording in an empty directory is named "Talk1.wav".
        assertEquals("Talk1.wav", record(main).getName());
    }

    @Test
    public void dateAsFileNameInTwelveHourTimeNamesTheNextRecording() throws Exception {
        // Clicking the row turns on date-based naming before a format is chosen.
        openPreference(R.string.use_date_as_name_key);
        choose(R.string.date_format_key, "dd-MM-yyyy");

        assertEquals("31-12-2016", settings.findPreference(app.getString(R.string.date_format_key)).getSummary());
        // The pattern is the day-month-year date followed by a space, then hour and minute, then
        // AM or PM.
        assertTrue(record(main).getName().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d [AP]M\\.wav"));
    }

    @Test
    public void anInvalidFilePrefixIsRefusedWithTheMessage() {
        EditTextPreference prefix = (EditTextPreference) openPreference(R.string.file_prefix_key);
        // The slash makes the name invalid, so the dialog's OK is refused.
        prefix.getEditText().setText("Talk/2");
        pressOk(prefix);

        assertEquals(app.getString(R.string.wrong_filename), ShadowToast.getTextOfLatestToast());
        // The prefix keeps its default value, so the refused text was never stored.
        assertEquals(app.getString(R.string.numbering_scheme_defalut_value), prefix.getText());
    }

    @Test
    public void theSheetsStereoSwitchMakesTheNextWavTwoChannel() throws Exception {
        DialogFragment sheet = openSheet();
        sheet.getDialog().findViewById(R.id.stereo_switch).performClick();
        // Dismissing the sheet and idling lets the switch's change be applied before the sheet is
        // reopened.
        sheet.dismiss();
        idle();

        // A freshly opened sheet reads the switch state back from settings.
        assertTrue(((Switch) openSheet().getDialog().findViewById(R.id.stereo_switch)).isChecked());
        // Bytes 22–23 of the header hold the channel count.
        assertEquals(2, wav(record(main)).getShort(22));
    }

    private DialogFragment openSheet() {
        shadowOf(main).clickMenuItem(R.id.recorder_options_menu_item);
        idle();
        // The clicked menu item shows the sheet under this tag. The idle above commits that
        // fragment transaction.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("recorder_bottom_sheet");
    }

    /**
     * Records about half a second of a steady microphone level with the recorder tab's mic button
     * and returns the file once the recorder has let it go.
     */
    public static File record(AudioRecActivity main) throws Exception {
        Application app = main.getApplication();
        // Permissions are granted again because other tests may call this with their own activity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the recording directory enough free blocks to pass a space check before recording.
        ShadowStatFs.registerStats(PathsFactory.getInstance().getRecordingDir(), 100000, 100000, 100000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each sample as two little-endian bytes, low byte first. The bound i + 1
                // keeps an odd trailing byte from being written past the requested range.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) (SAMPLE & 0xff);
                    data[i + 1] = (byte) (SAMPLE >> 8);
                }
                // A short real pause per read roughly paces the fake microphone like a live one
                // instead of flooding the recorder.
                sleep(5);
                return size;
            }
        });
        // The system creates RecorderService when the app binds it; here it is made for that bind.
        RecorderService service = Robolectric.setupService(RecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.onBind(null));
        main.findViewById(R.id.mic_button).performClick();
        // The current file path is read only after recording has started, when it is known.
        waitUntil(() -> RecordingController.getInstance().isRecording());
        File file = new File(RecordingController.getInstance().getCurrentFilePath());
        // The condition is never true, so this just runs the looper for about 500 ms of recording.
        waitUntil(() -> false, 500);
        main.findViewById(R.id.mic_button).performClick();
        // Done once the recorder service is unbound and a WAV's header is written.
        waitUntil(() -> RecordingController.getInstance().getCurrentFilePath().isEmpty()
                && (!file.getName().endsWith(".wav") || wav(file) != null));
        return file;
    }

    /** The WAV's bytes once its header sizes match its length, else null. */
    private static ByteBuffer wav(File file) throws Exception {
        // A missing file reads as no bytes, and fails the length check below.
        byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the RIFF chunk size (file length minus 8) at byte 4 and the data chunk size (file
        // length minus 44) at byte 40. For a 1044-byte file these are 1036 and 1000.
        return bytes.length > 44 && wav.getInt(4) == bytes.length - 8 && wav.getInt(40) == bytes.length - 44 ? wav : null;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows up to 10 s, then fails the test if the condition still does not hold.
        waitUntil(condition, 10000);
        assertTrue(condition.call());
    }

    /** Runs the main looper in real time until the condition holds or the time is up. */
    private static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Advances the looper's clock and a real 10 ms together, so both posted callbacks and
            // the recorder's background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
