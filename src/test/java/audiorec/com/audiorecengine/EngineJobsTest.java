/*
 * These Robolectric tests build a RecorderController from settings written to preferences just
 * before, start it by setting an output path, and then check the events its listener receives.
 * Alongside the events they inspect either the shadowed MediaRecorder or the WAV file on disk.
 */
package audiorec.com.audiorecengine;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import audiorec.com.audioreccommons.data.events.Event.EventType;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;
import audiorec.com.audiorecengine.commands.CancelCommand;
import audiorec.com.audiorecengine.commands.SetPathCommand;
import audiorec.com.audiorecengine.commands.StopCommand;
import audiorec.com.audiorecengine.recorder.MediaRecorderBase;
import audiorec.com.audiorecengine.recorder.RecorderController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine under the recorder screen, driven as RecordingController drives it through
 * RecorderService: AMR through MediaRecorder, and the order of a WAV stop and its header (the
 * other WAV jobs are tested through the recorder screen and the settings).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * A thread-safe list, because the listener can be called on the engine's threads while the
     * test reads it.
     */
    private final List<EventType> events = new CopyOnWriteArrayList<>();
    private RecorderController controller;

    private void start(String encoding, String channels, String rate, File file) {
        Prefs.getInstance().putString("quality_key", encoding);
        Prefs.getInstance().putString("channel_config_key", channels);
        Prefs.getInstance().putString("sample_rate_key", rate);
        controller = new RecorderController(SettingsManager.getInstance().getSettings());
        controller.setRecorderListener(event -> events.add(event.getType()));
        // Setting the path starts the recording; the first test checks that the recorder is
        // already recording right after this call.
        controller.execute(new SetPathCommand(file.getPath()));
    }

    @Test
    public void amrSetsUpMediaRecorderAndItsErrorsReachTheListener() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.3gp");
        start("AMR", "16", "8000", file);
        ShadowMediaRecorder recorder = Shadows.shadowOf(mediaRecorder());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // Fires, through the shadow's registered listener, the error the platform would report;
        // the engine must turn it into an ERROR event.
        recorder.getErrorListener().onError(mediaRecorder(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);

        assertTrue(events.contains(EventType.ERROR));
    }

    @Test
    public void amrAbortAfterARecorderErrorDeletesTheFileAndIsHeard() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.3gp");
        start("AMR", "16", "8000", file);
        // The shadow recorder writes nothing, so a file is created here for the cancel to delete.
        file.createNewFile();
        Shadows.shadowOf(mediaRecorder()).getErrorListener().onError(mediaRecorder(), MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        // Polls up to 100 × 10 ms, about one second, until the engine has dropped its
        // MediaRecorder after the error, and only then cancels.
        for (int i = 0; i < 100 && mediaRecorder() != null; i++) {
            Thread.sleep(10);
        }

        controller.execute(new CancelCommand());

        assertFalse(file.exists());
        assertTrue(events.contains(EventType.RECORDER_ABORTED));
    }

    @Test
    public void wavStopIsHeardOnlyOnceTheHeaderHoldsTheSizes() throws Exception {
        // Every read fills the whole buffer with 1s after 5 ms, giving a steady stream; the 200 ms
        // wait below lets data reach the file.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 1);
                SystemClock.sleep(5);
                return size;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.wav");
        start("PCM", "16", "8000", file);
        Thread.sleep(200);
        List<Long> headerMinusDataWhenHeard = new CopyOnWriteArrayList<>();
        // Replacing the listener drops the start events; this one reads the header at the moment
        // RECORDER_STOPPED arrives.
        controller.setRecorderListener(event -> {
            if (event.getType() == EventType.RECORDER_STOPPED) {
                try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                    // Offset 40 holds the data size of a 44-byte WAV header in little-endian
                    // order, hence reverseBytes. That value minus (length − 44) is 0 only when the
                    // header matches the written data.
                    wav.seek(40);
                    headerMinusDataWhenHeard.add(Integer.reverseBytes(wav.readInt()) - file.length() + 44);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        controller.execute(new StopCommand());

        // A single entry of 0 means the stop was heard exactly once, and only after the sizes were
        // written.
        assertEquals(Arrays.asList(0L), headerMinusDataWhenHeard);
    }

    private MediaRecorder mediaRecorder() throws Exception {
        // The field named delegate sits on the superclass of recorderDelegate's class and holds a
        // RecorderDelegate whose engine is a MediaRecorderBase. The polling loop above waits for
        // getRecorder to return null.
        Field delegate = controller.recorderDelegate.getClass().getSuperclass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        return ((MediaRecorderBase) ((RecorderDelegate) delegate.get(controller.recorderDelegate)).engine).getRecorder();
    }
}
