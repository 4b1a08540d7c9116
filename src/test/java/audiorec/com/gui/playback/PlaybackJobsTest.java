/*
 * Drives the player tab of the main activity over two real WAV files in the recordings folder.
 * setUp clears the playback singletons, writes an older and a newer file, reloads the recording
 * list and opens the activity on page 1, keeping its PlayerFragment. Rows are reached by measuring
 * and laying out the RecyclerView by hand, and every click or broadcast is followed by idling the
 * main looper. Playback state is read from the shadow of the MediaPlayer that PlaybackManager
 * holds. Each test taps or clicks, then checks the player's source and state against what the list
 * and control bar show.
 */
package audiorec.com.gui.playback;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player tab as a user drives it: the list of the recordings folder, tap to play through
 * PlayerService, the control bar, loop/shuffle, sorting and the headset unplug.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    private ActivityController<AudioRecActivity> controller;
    private AudioRecActivity activity;
    private PlayerFragment fragment;
    /**
     * older is alpha.wav with 8000 data bytes and newer is beta.wav with 16000. Their modification
     * times are 100 s apart.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive the application of an earlier test: drop its binding and recording.
        PlaybackManager.getInstance().stopPlayerService();
        // Clearing the current recording keeps an earlier test's choice from marking a row or
        // being resumed.
        PlaybackManager.getInstance().setCurrentRecording(null);
        // The player list reads the recordings folder, which needs read permission granted to the
        // test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = PathsFactory.getInstance().getRecordingDir();
        dir.mkdirs();
        // beta's modification time is 100 000 ms after alpha's. Only that makes beta first in the
        // default newest-first order.
        older = wav(new File(dir, "alpha.wav"), 8000, 1000000000000L);
        newer = wav(new File(dir, "beta.wav"), 16000, 1000000100000L);
        // Reloading after the files exist makes the manager's list hold exactly these two
        // recordings.
        RecordingManager.getInstance().reloadRecordings();

        controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Switching to page 1 without animation makes the player page current before its fragment
        // is taken from the adapter.
        pager.setCurrentItem(1, false);
        fragment = (PlayerFragment) ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(1);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Leave nothing playing or listening for the next test, as leaving the app does.
        controller.pause().stop().destroy();
        PlaybackManager.getInstance().stopPlayerService();
        ShadowLooper.idleMainLooper();
    }

    /** A 16-bit mono 8 kHz WAV of the given data size with a 10 s player entry. */
    private static File wav(File file, int dataSize, long modified) throws Exception {
        // Builds the 44-byte PCM WAV header field by field: RIFF size, a 16-byte fmt chunk, format
        // 1, one channel, 8000 Hz, 16000 bytes per second, block align 2, 16 bits, then the data
        // chunk size.
        byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data. For beta that is 36 + 16000 = 16036.
        putInt(h, 4, 36 + dataSize);
        System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
        putInt(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        putInt(h, 24, 8000);
        putInt(h, 28, 16000);
        h[32] = 2;
        h[34] = 16;
        System.arraycopy("data".getBytes(), 0, h, 36, 4);
        putInt(h, 40, dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h);
            // The data is silent zeros because only its length matters: 16000 bytes at 16000 bytes
            // per second is one second.
            out.write(new byte[dataSize]);
        }
        file.setLastModified(modified);
        // The shadow player plays only sources registered with it. This entry gives each file a 10
        // 000 ms duration and no preparation delay, independent of the header's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    /**
     * Writes v little-endian, as WAV requires. For example, 16000 (0x3E80) becomes the bytes 80 3E
     * 00 00.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * Robolectric does not lay views out by itself, so the list is measured and laid out at
     * 1080×1920 before each lookup. This binds a holder for the position.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        // Idling runs the work the click posted, such as service callbacks, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private void tapRow(int position) {
        row(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private MediaPlayer player() {
        return PlaybackManager.getInstance().getMediaPlayer();
    }

    private void assertPlaying(File file) {
        // Playing means that the shadow player has this file as its source and is in the STARTED
        // state.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void listShowsFolderSortedAsChosenInSortDialog() {
        // Default: by date, newest first; the WAV header gives the duration (16000 bytes = 1 s).
        assertEquals("beta", rowText(0, R.id.recording_name_textView));
        assertEquals("alpha", rowText(1, R.id.recording_name_textView));
        // beta's duration reads 00:00:01 because 16000 data bytes at 16000 bytes per second make
        // one second. Nothing after the bracket is checked.
        assertTrue(rowText(0, R.id.recording_duration_textView).startsWith("00:00:01 ("));

        shadowOf(activity).clickMenuItem(R.id.player_sort_menu_item);
        ShadowLooper.idleMainLooper();
        // The sort dialog is a DialogFragment tagged sort_dialog. Name is chosen and the negative
        // button pressed, yet the list below comes out sorted by name.
        Dialog dialog = ((DialogFragment) fragment.getFragmentManager().findFragmentByTag("sort_dialog")).getDialog();
        dialog.findViewById(R.id.name_radioButton).performClick();
        dialog.findViewById(R.id.negative_button).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("alpha", rowText(0, R.id.recording_name_textView));
        assertEquals("beta", rowText(1, R.id.recording_name_textView));
    }

    @Test
    public void tapPlaysRecordingInPlayerServiceAndListMarksIt() {
        // Row 1 is alpha, because the default order puts the newer beta first.
        tapRow(1);

        assertPlaying(older);
        // Only the playing row shows its VU meter.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.vu_meter_view).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.vu_meter_view).getVisibility());
        // The seek bar's maximum is the player's duration, the registered 10000 ms.
        assertEquals(10000, ((SeekBar) fragment.getView().findViewById(R.id.seekBar1)).getMax());
    }

    @Test
    public void playButtonPausesAndResumes() {
        tapRow(0);
        // The control bar's play button toggles. The first press pauses, and the row then shows
        // its play button instead of the meter. The second press resumes the same file.
        click(R.id.playButton);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_button).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.vu_meter_view).getVisibility());

        click(R.id.playButton);
        assertPlaying(newer);
    }

    @Test
    public void meterRestsWhenRisingAndDrawsDownToItsContentBottom() {
        final List<RectF> bars = new ArrayList<>();
        // The canvas only records drawRect calls, so the bars can be checked as rectangles without
        // any pixels.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars.add(new RectF(left, top, right, bottom));
            }
        };
        PlaybackVuMeterView meter = new PlaybackVuMeterView(activity);
        meter.setPadding(0, 10, 0, 10);
        // With 10 px of top and bottom padding in a 100 px view, the content runs from 10 to 90,
        // which is 80 px. Resting bars cover the bottom 30 px, from 60 to 90.
        meter.layout(0, 0, 100, 100);
        meter.setRising(false);
        meter.draw(canvas);
        // Three bars at rest: 30 px above the bottom of the 80 px content, down to that bottom.
        assertEquals(3, bars.size());
        for (RectF bar : bars) {
            assertEquals(60f, bar.top, 0f);
            assertEquals(90f, bar.bottom, 0f);
        }

        // With four blocks and falling turned off, four bars are drawn, so the bar count follows
        // setBlockNumber.
        meter.setBlockNumber(4);
        meter.setFalling(false);
        bars.clear();
        meter.draw(canvas);
        assertEquals(4, bars.size());
    }

    @Test
    public void seekBarAndStepButtonsMoveThePlayer() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) fragment.getView().findViewById(R.id.seekBar1);
        // The listener is called directly, as if the user had dragged the bar to 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(7000, player().getCurrentPosition());

        // Rewind steps 5000 ms back, from 7000 to 2000. Forward steps 5000 ms on, back to 7000.
        click(R.id.rewindButton);
        assertEquals(2000, player().getCurrentPosition());
        click(R.id.forwardButton);
        assertEquals(7000, player().getCurrentPosition());
    }

    @Test
    public void nextAndPreviousButtonsChangeTheTrack() {
        tapRow(0);
        // Next follows the list order from row 0 (beta) to row 1 (alpha), and the meter moves with
        // it. Previous goes back.
        click(R.id.next_button);
        assertPlaying(older);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.vu_meter_view).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.vu_meter_view).getVisibility());

        click(R.id.previous_button);
        assertPlaying(newer);
    }

    @Test
    public void loopKeepsTrackAndShufflePlaysAnotherOnCompletion() {
        tapRow(0);
        // Loop turns looping on in the player. Turning shuffle on afterwards turns looping off
        // again.
        click(R.id.playbackLoop_ImageView);
        assertTrue(player().isLooping());

        click(R.id.shuffle_ImageView);
        assertFalse(player().isLooping());
        // Eleven seconds passes the 10 s duration, so completion fires. With only two files,
        // shuffle has to move from beta to alpha.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertPlaying(older);
    }

    @Test
    public void headsetUnplugPausesPlaybackAndOnePressOfItsButtonResumes() {
        tapRow(0);
        // A headset-plug broadcast with state 0 means the headset was unplugged.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();

        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());

        // A press sends a key-down and a key-up.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
            ShadowLooper.idleMainLooper();
        }
        assertPlaying(newer);
    }

    @Test
    public void tapWithoutAnExternalPlayerPlaysTheTappedRecordingHere() {
        // The external-player preference is on, but checkActivities makes any unhandled activity
        // start throw. alpha playing here shows that the tap ended up in the built-in player.
        Prefs.getInstance().putBoolean(activity.getString(R.string.external_player_key), true);
        // Like a device: starting an activity that nothing handles throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapRow(1);

        assertPlaying(older);
    }

    @Test
    public void tapAfterStopPlaysAgain() {
        tapRow(0);
        // Like a device's player: setDataSource outside the idle state throws.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Trim, append and delete stop the player this way before their own work.
        PlaybackManager.getInstance().stopPlayback();
        ShadowLooper.idleMainLooper();
        // With EMULATE set, the next tap passes only if the app brings the stopped player into a
        // state that accepts a new source.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());

        tapRow(1);
        assertPlaying(older);
    }

    @Test
    public void playActionPlaysTheFirstRecordingOnThePlayerPage() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(0, false);
        // A com.audioRec.PLAY intent that arrives while the recorder page shows must switch to
        // page 1 and start the first row, beta.
        controller.newIntent(new Intent("com.audioRec.PLAY"));
        ShadowLooper.idleMainLooper();

        assertPlaying(newer);
        assertEquals(1, pager.getCurrentItem());
    }
}
