package audiorec.com.audiorecengine;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import audiorec.com.audioreccommons.data.events.Event.EventType;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;
import audiorec.com.audiorecengine.commands.CancelCommand;
import audiorec.com.audiorecengine.commands.PauseCommand;
import audiorec.com.audiorecengine.commands.ResetCommand;
import audiorec.com.audiorecengine.commands.SetPathCommand;
import audiorec.com.audiorecengine.recorder.MediaRecorderBase;
import audiorec.com.audiorecengine.recorder.RecorderController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine under the recorder screen, driven as RecordingController drives it through
 * RecorderService: the engine's PauseCommand stops and saves, CancelCommand pauses, a new
 * SetPathCommand after a pause resumes into the paused file, ResetCommand cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    private static final short SAMPLE = 1000;

    private final List<EventType> events = new CopyOnWriteArrayList<>();
    private volatile AudioRecord audioRecord;
    private File dir;
    private RecorderController controller;

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // A microphone that gives SAMPLE in every channel, at about real-time pace.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) (SAMPLE & 0xff);
                    data[i + 1] = (byte) (SAMPLE >> 8);
                }
                sleep(5);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(reading -> {
            audioRecord = reading;
            return microphone;
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void start(String encoding, String channels, String rate, File file) {
        Prefs.getInstance().putString("quality_key", encoding);
        Prefs.getInstance().putString("channel_config_key", channels);
        Prefs.getInstance().putString("sample_rate_key", rate);
        controller = new RecorderController(SettingsManager.getInstance().getSettings());
        controller.setRecorderListener(event -> events.add(event.getType()));
        controller.execute(new SetPathCommand(file.getPath()));
    }

    @Test
    public void wavStopSavesTheFileWithHeaderSizesChannelsAndRateOfTheSettings() throws Exception {
        File file = new File(dir, "stereo.wav");
        start("PCM", "12", "22050", file);
        assertTrue(controller.isRecording());
        sleep(300);

        controller.execute(new PauseCommand());

        // By the time the stop is heard, the header holds the sizes.
        assertTrue(events.contains(EventType.RECORDER_STOPPED));
        assertFalse(controller.isRecording());
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(bytes.length - 44, wav.getInt(40));
        assertEquals(bytes.length - 8, wav.getInt(4));
        assertEquals(2, wav.getShort(22));
        assertEquals(22050, wav.getInt(24));
        assertEquals(2, audioRecord.getChannelCount());
        assertEquals(22050, audioRecord.getSampleRate());
        assertEquals(SAMPLE, wav.getShort(44));
    }

    @Test
    public void wavPauseThenResumeAppendsToTheSameFileAndTheHeaderCountsBothParts() throws Exception {
        File file = new File(dir, "paused.wav");
        start("PCM", "16", "44100", file);
        sleep(200);

        controller.execute(new CancelCommand());

        assertEquals(EventType.RECORDER_PAUSED, events.get(events.size() - 1));
        assertTrue(controller.isPausable());
        int firstPart = awaitFinalized(file, 1).capacity();
        sleep(100);

        File other = new File(dir, "other.wav");
        controller.execute(new SetPathCommand(other.getPath()));
        assertTrue(controller.isRecording());
        sleep(200);
        controller.execute(new PauseCommand());

        assertTrue(awaitFinalized(file, firstPart + 1).capacity() > firstPart);
        assertFalse(other.exists());
    }

    @Test
    public void wavCancelDeletesTheFile() {
        File file = new File(dir, "cancelled.wav");
        start("PCM", "16", "44100", file);
        sleep(100);

        controller.execute(new ResetCommand());

        assertTrue(events.contains(EventType.RECORDER_ABORTED));
        assertFalse(file.exists());
    }

    @Test
    public void amrSetsUpMediaRecorderAndItsErrorsReachTheListener() throws Exception {
        File file = new File(dir, "voice.3gp");
        start("AMR", "16", "8000", file);
        ShadowMediaRecorder recorder = Shadows.shadowOf(mediaRecorder());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        recorder.getErrorListener().onError(mediaRecorder(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);

        assertTrue(events.contains(EventType.ERROR));
    }

    private MediaRecorder mediaRecorder() throws Exception {
        Field delegate = controller.recorderDelegate.getClass().getSuperclass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        return ((MediaRecorderBase) ((RecorderDelegate) delegate.get(controller.recorderDelegate)).engine).getRecorder();
    }

    /** Waits until the header's data size matches the file's length (the writer thread finalizes it). */
    private static ByteBuffer awaitFinalized(File file, int minData) throws Exception {
        for (int i = 0; i < 100; i++) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length >= 44 + minData && wav.getInt(40) == bytes.length - 44) {
                assertEquals(bytes.length - 8, wav.getInt(4));
                return wav;
            }
            sleep(30);
        }
        throw new AssertionError("the WAV header sizes were never written");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
