/*
 * Exercises TrimActivity on generated recordings. recording() writes a file to the recordings
 * folder and registers one extractor track for it. open() starts the activity with that file and
 * names the output part. A range is then set by dragging RangeBar thumbs or with the forward and
 * mark buttons. trim() presses the button and waits for the dialog to report Trimmed, and the
 * bytes of part plus the extension are compared with the expected header and seconds of data.
 * Other tests cover recreation during the overwrite prompt, the pin staying put after a pause, AMR
 * output, and the refusal of whole or inverted selections.
 */
package audiorec.com.gui.playback.trim;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.audioRec.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingLoader;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.views.rangeBar.RangeBar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Trims recordings as a user does: TrimActivity opened with the recording the player passes under
 * "file_path", a range marked on the bar, the trim button pressed, the dialog awaited. The
 * extractor shadow is told each file's format (Robolectric has no media parsing); its samples
 * have no timestamps (so the muxer's AAC range can't be shown here) and its codecs copy bytes,
 * which the AMR check below rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimJobsTest {

    /**
     * 8000 samples per second × 1 channel × 2 bytes per sample gives 16000 bytes per second.
     */
    private static final int BYTES_PER_SECOND = 16000; // 8000 Hz, mono, 16 bit

    /** 12 seconds of data bytes, each its index mod 251. */
    private final byte[] data = new byte[12 * BYTES_PER_SECOND];

    {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
    }

    /**
     * The file's bytes and the extractor track are independent. WAV tests pass the whole file and
     * no samples, while the AMR test passes a zeroed file with the data as samples. Each track is
     * declared 8000 Hz mono with a 12 000 000 µs (12 s) duration, matching the 12 s of data.
     */
    private File recording(String name, String mime, byte[] content, byte[] samples) throws Exception {
        File file = new File(PathsFactory.getInstance().getRecordingDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        MediaFormat format = MediaFormat.createAudioFormat(mime, 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 12000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples);
        return file;
    }

    private static byte[] wavHeader(int dataLength) {
        // Builds the same 44-byte PCM header as the player test, using a little-endian buffer
        // instead of manual shifts: RIFF size 36 + data, fmt size 16, PCM, mono, 8000 Hz, 16000
        // B/s, block align 2, 16 bits, data size.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Seconds are whole, so seconds(2, 4) is bytes 32000 up to 64000 of data.
     */
    private byte[] seconds(int from, int to) {
        return Arrays.copyOfRange(data, from * BYTES_PER_SECOND, to * BYTES_PER_SECOND);
    }

    private ActivityController<TrimActivity> controller;

    private TrimActivity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class);
        // The recording goes to the activity under file_path, as the value
        // RecordingLoader.openRecording returns for the file.
        intent.putExtra("file_path", RecordingLoader.openRecording(file));
        controller = Robolectric.buildActivity(TrimActivity.class, intent).setup();
        TrimActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.trimmedFileName_editText)).setText("part");
        return activity;
    }

    /** Drags a thumb from one tick to another; the bar's track runs from 24 dp to width - 24 dp. */
    private static void drag(RangeBar bar, int fromTick, int toTick) {
        // The x of tick t is margin + t × step. The tests use ticks 0 to 12 for the 12 s, so each
        // tick is one second.
        float margin = 24 * bar.getResources().getDisplayMetrics().density;
        float step = (bar.getWidth() - 2 * margin) / (bar.getTickCount() - 1);
        float y = bar.getHeight() * 0.7f;
        long now = SystemClock.uptimeMillis();
        // Pressing down on the start tick picks up the thumb there. The move and the release at
        // the target tick drop it there, with all three events sharing one timestamp.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, margin + fromTick * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, margin + toTick * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, margin + toTick * step, y, 0));
    }

    /** Seconds 5 to 10 marked with the forward and mark buttons. */
    private static void markFiveToTen(TrimActivity activity) {
        // Each forward press moves 5 s, so the marks fall at 5 s and at 10 s.
        activity.forwardButtonPressed(null);
        activity.markStartButtonPressed(null);
        activity.forwardButtonPressed(null);
        activity.markEndButtonPressed(null);
    }

    /** Presses trim and waits for the dialog's outcome; returns the new file's bytes. */
    private static byte[] trim(TrimActivity activity, String extension) throws Exception {
        activity.findViewById(R.id.trim_button).performClick();
        ShadowLooper.idleMainLooper();
        awaitTrimmed(activity);
        return Files.readAllBytes(new File(PathsFactory.getInstance().getRecordingDir(), "part" + extension).toPath());
    }

    private static View dialogView(TrimActivity activity, int id) {
        TrimDialogFragment dialog = (TrimDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("trim_dialog");
        return dialog.getDialog().findViewById(id);
    }

    private static void awaitTrimmed(TrimActivity activity) throws Exception {
        TextView message = (TextView) dialogView(activity, R.id.overwrite_textView);
        // Trimming finishes off the main thread. The loop sleeps 10 ms and idles the main looper
        // up to 500 times, about 5 s, until the message shows. It then requires the message to
        // read Trimmed.
        for (int i = 0; i < 500 && message.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Trimmed", message.getText().toString());
    }

    @Test
    public void wavTrimmedToTheMarkedSecondsHoldsExactlyThoseBytes() throws Exception {
        TrimActivity activity = open(recording("take.wav", "audio/raw", concat(wavHeader(data.length), data), new byte[0]));
        RangeBar bar = (RangeBar) activity.findViewById(R.id.range_bar);
        // The left thumb goes from 0 to 2 and the right from 12 to 4, selecting seconds 2 to 4.
        // The status line reports that as 2000 ms.
        drag(bar, 0, 2);
        drag(bar, 12, 4);
        assertEquals("Selection: " + audiorec.com.audioreccommons.util.AppUtils.formatElapsed(2000),
                ((TextView) activity.findViewById(R.id.status_textView)).getText().toString());

        // Expected output: a header sized for 32000 bytes, then exactly data bytes 32000 to 64000.
        assertArrayEquals(concat(wavHeader(2 * BYTES_PER_SECOND), seconds(2, 4)), trim(activity, ".wav"));
    }

    @Test
    public void removingTheSelectionKeepsTheRestOfTheWav() throws Exception {
        TrimActivity activity = open(recording("take.wav", "audio/raw", concat(wavHeader(data.length), data), new byte[0]));
        markFiveToTen(activity);
        // Keeping the unselected area cuts out seconds 5 to 10. That leaves 5 s + 2 s = 7 s, or
        // 112000 bytes.
        activity.findViewById(R.id.keepUnselectedArea_radioButton).performClick();

        assertArrayEquals(concat(wavHeader(7 * BYTES_PER_SECOND), seconds(0, 5), seconds(10, 12)), trim(activity, ".wav"));
    }

    @Test
    public void overwritePromptAndSuccessOutliveRotation() throws Exception {
        TrimActivity activity = open(recording("take.wav", "audio/raw", concat(wavHeader(data.length), data), new byte[0]));
        // An empty part.wav already in place makes the trim ask before overwriting.
        new File(PathsFactory.getInstance().getRecordingDir(), "part.wav").createNewFile();
        markFiveToTen(activity);
        activity.findViewById(R.id.trim_button).performClick();
        ShadowLooper.idleMainLooper();

        // Recreation during the prompt must bring the dialog back with its overwrite button. After
        // confirming and finishing, a second recreation must still show the success message.
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        View overwrite = dialogView(activity, R.id.positive_button);
        assertEquals(View.VISIBLE, overwrite.getVisibility());
        overwrite.performClick();
        awaitTrimmed(activity);

        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Trimmed", ((TextView) dialogView(activity, R.id.overwrite_textView)).getText().toString());
    }

    @Test
    public void pausedAfterAShuffledTrackThePinStaysWherePut() throws Exception {
        // Earlier tests' application holds the player service: drop its binding.
        PlaybackManager.getInstance().stopPlayerService();
        Prefs.getInstance().putBoolean("SHUFFLE_KEY", true);
        File file = recording("take.wav", "audio/raw", concat(wavHeader(data.length), data), new byte[0]);
        // A 12 000 ms player entry means that the 13 s idle below runs past the end of the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(12000, 0));
        RecordingManager.getInstance().reloadRecordings();
        TrimActivity activity = open(file);
        activity.playButtonPressed(null);
        // The track ends and shuffle plays it again; then it is paused.
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        // The second press pauses the track that shuffle replayed.
        activity.playButtonPressed(null);
        ShadowLooper.idleMainLooper();

        RangeBar bar = (RangeBar) activity.findViewById(R.id.range_bar);
        activity.forwardButtonPressed(null);
        // The pin is read after forward moves it. A further second of idle time must leave it
        // where forward put it.
        int pin = bar.getMiddleIndex();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(pin, bar.getMiddleIndex());
        // The service is stopped again so that the next test finds no binding left from this one.
        PlaybackManager.getInstance().stopPlayerService();
    }

    @Test
    public void amrIsDecodedAndTheMarkedSecondsWrittenAfterTheAmrHeader() throws Exception {
        // The shadow codecs copy bytes, so the track's bytes stand for both the AMR and the PCM.
        TrimActivity activity = open(recording("memo.3gp", "audio/3gpp", new byte[100], data));
        // For AMR, the choice between keeping the selected or the unselected area is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.radio_group).getVisibility());
        markFiveToTen(activity);

        // Because the codecs copy bytes, the decoded PCM is the track data itself. The output is
        // the AMR header followed by exactly seconds 5 to 10 of that data.
        assertArrayEquals(concat("#!AMR\n".getBytes(), seconds(5, 10)), trim(activity, ".3gp"));
        // The trim thread ends just after reporting; then no trim is running.
        for (int i = 0; i < 100 && TrimManager.getInstance().isRunning(); i++) {
            // Polls up to 100 times at 10 ms intervals, about 1 s.
            Thread.sleep(10);
        }
        assertFalse(TrimManager.getInstance().isRunning());
    }

    @Test
    public void wholeOrInvertedSelectionIsRefused() throws Exception {
        TrimActivity activity = open(recording("take.wav", "audio/raw", concat(wavHeader(data.length), data), new byte[0]));
        // With nothing marked, the selection is the whole recording, which is refused with a
        // toast.
        activity.findViewById(R.id.trim_button).performClick();
        assertEquals("Invalid selection", ShadowToast.getTextOfLatestToast());

        RangeBar bar = (RangeBar) activity.findViewById(R.id.range_bar);
        drag(bar, 0, 6);
        // The right thumb dragged from 12 to 3 lands left of the left thumb at 6, making an
        // inverted range. That is refused too, and no output file is written.
        drag(bar, 12, 3);
        activity.findViewById(R.id.trim_button).performClick();
        assertEquals("Invalid selection", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(PathsFactory.getInstance().getRecordingDir(), "part.wav").exists());
    }
}
