/*
 * Lets the user pick a range of a recording in whole seconds, preview it through the shared
 * PlaybackManager player, and pass that range to a trim dialog. The range bar holds three indices
 * in seconds: left and right pins that bound the selection, and a middle progress pin that follows
 * playback; each conversion to player time multiplies by 1000. Playback events reach
 * TrimPlaybackListener, registered from onStart to onStop, which starts or stops a ProgressUpdater
 * that polls the player and moves the progress pin. The flags isPlaying and
 * isPlayingSelectedPortion are shared by the button handlers, the listener and the updater, and
 * are saved across recreation along with the position and file name. Pressing trim checks the
 * selection and output path, stops playback and hands a TrimDescriptor to TrimDialogFragment.
 */
package audiorec.com.gui.playback.trim;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.RecordingInfo;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.data.AACFile;
import audiorec.com.gui.bussinessLogic.data.AMRFile;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates;
import audiorec.com.gui.bussinessLogic.interfaces.ProgressListener;
import audiorec.com.gui.services.PlayerServiceConnector;
import audiorec.com.gui.util.AppUtils;
import audiorec.com.gui.views.rangeBar.RangeBar;

import com.audioRec.pro.R;

/**
 * When a dialog reports cancellation to this activity through onCancel, a toast is shown and the
 * screen closes.
 */
public class TrimActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    /**
     * The screen's own view of playback, flipped by the play button; stopProgressUpdates clears
     * it, so every pause, stop, completion or error callback resets it to false.
     */
    private boolean isPlaying;
    /**
     * Set by the play-selected button; while true, onPrepared seeks to the left pin and the
     * updater pauses playback once the right pin is reached.
     */
    private boolean isPlayingSelectedPortion;

    private ImageView playButton;
    private RangeBar rangeBar;
    private TextView statusTextView;
    private TextView startTextView;
    private TextView endTextView;
    private TextView totalDurationTextView;
    private TextView remainingDurationTextView;
    private TextView playSelectedButton;
    private EditText fileNameEditText;
    private FloatingActionButton trimButton;
    private RadioGroup radioGroup;

    /**
     * Taken from PlaybackManager on prepare or start, or on recreation while playing; only
     * ProgressUpdater reads it, and it skips its work while this is null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The runnable currently posted on rangeBar; each start replaces it, so removeCallbacks always
     * targets the latest one.
     */
    private ProgressUpdater progressUpdater;

    private TrimPlaybackListener playbackListener;
    private ARRecording recording;
    private RecordingInfo recordingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Both flags are restored only when the playing flag was saved; otherwise they keep their
        // false defaults.
        if (savedInstanceState != null && savedInstanceState.containsKey("is_playing")) {
            isPlaying = savedInstanceState.getBoolean("is_playing");
            isPlayingSelectedPortion = savedInstanceState.getBoolean("is_playing_selected_portion");
        }

        initViews(getIntent(), savedInstanceState);

        // After recreation during playback, reconnects to the shared player and resumes polling
        // without waiting for a new prepared or started callback.
        if (isPlaying) {
            mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
            startProgressUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending updater so it stops re-posting itself on rangeBar once the activity
        // is gone.
        stopProgressUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh listener is registered on each start and removed in onStop, so stopped views get
        // no playback callbacks.
        playbackListener = new TrimPlaybackListener();
        PlayerServiceConnector.getInstance().addListener(playbackListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlayerServiceConnector.getInstance().removeListener(playbackListener);
    }

    /**
     * Keeps polling, the play icon, duration labels and the progress pin in step with the shared
     * player's events.
     */
    private class TrimPlaybackListener implements ProgressListener {

        @Override
        public void onPrepared() {
            mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
            if (isPlayingSelectedPortion && mediaPlayer != null) {
                // In selected-portion mode, playback begins at the left pin: for example, index 10
                // seeks to 10000 ms.
                mediaPlayer.seekTo(rangeBar.getLeftIndex() * 1000);
            }
            startProgressUpdates();
            updateDurationVisibility();
            updatePlayButtonImage();
            // The progress pin is shown only while the player has media loaded, and hidden again
            // on stop or error.
            rangeBar.enableProgressPin();
        }

        @Override
        public void onStarted() {
            mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
            startProgressUpdates();
            updatePlayButtonImage();
            rangeBar.enableProgressPin();
        }

        @Override
        public void onPaused() {
            stopProgressUpdates();
            updatePlayButtonImage();
        }

        @Override
        public void onStopped() {
            stopProgressUpdates();
            updateDurationVisibility();
            updatePlayButtonImage();
            rangeBar.disableProgressPin();
        }

        @Override
        public void onCompleted() {
            stopProgressUpdates();
            updatePlayButtonImage();
        }

        @Override
        public void onError() {
            stopProgressUpdates();
            updatePlayButtonImage();
            rangeBar.disableProgressPin();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle so the puts below cannot fail.
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putBoolean("is_playing", isPlaying);
        outState.putBoolean("is_playing_selected_portion", isPlayingSelectedPortion);
        // The progress pin's index in seconds; onCreate passes it back to setupRangeBar.
        outState.putInt("current_position", rangeBar.getMiddleIndex());
        outState.putString("file_name", fileNameEditText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Stops the shared player as well, so audio does not keep playing after the screen
                // closes via the up arrow.
                PlaybackManager.getInstance().stopPlayback();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the views and custom implementations.
     */
    private void initViews(Intent intent, Bundle savedInstanceState) {
        playButton = (ImageView) findViewById(R.id.play_button);
        rangeBar = (RangeBar) findViewById(R.id.range_bar);
        statusTextView = (TextView) findViewById(R.id.status_textView);
        startTextView = (TextView) findViewById(R.id.start_textView);
        endTextView = (TextView) findViewById(R.id.end_textView);
        totalDurationTextView = (TextView) findViewById(R.id.totalDuration_textView);
        remainingDurationTextView = (TextView) findViewById(R.id.remainingDuration_textView);
        playSelectedButton = (TextView) findViewById(R.id.playSelected_button);
        fileNameEditText = (EditText) findViewById(R.id.trimmedFileName_editText);
        trimButton = (FloatingActionButton) findViewById(R.id.trim_button);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);

        rangeBar.setDrawTicks(false);

        // The "file_path" extra carries the parcelable ARRecording itself, not a path string.
        recording = intent.getParcelableExtra("file_path");

        // Supplies the duration that sets the range bar's length and the totals shown.
        recordingInfo = new RecordingInfo(recording.getFile().getAbsolutePath());

        String fileName;
        // On first creation the proposed name comes from a unique recording path, with the
        // extension removed because getOutputFileName passes the recording's extension separately;
        // after recreation the user's edited text is kept.
        if (savedInstanceState == null) {
            String recordingPath = PathsFactory.getInstance().uniqueRecordingPath(recording.getExtension());
            fileName = PathsFactory.getInstance().getFileName(recordingPath);
            fileName = PathsFactory.getBaseName(fileName);
        } else {
            fileName = savedInstanceState.getString("file_name");
        }
        fileNameEditText.setText(fileName);

        /* The trim mode choice is hidden for AMR files and, below API 18, for AAC files. */
        if (recording instanceof AMRFile ||
                (recording instanceof AACFile && !audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(18))) {
            radioGroup.setVisibility(View.GONE);
        }

        // Without a saved position, the progress pin starts at second 0.
        int position = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey("current_position")) {
            position = savedInstanceState.getInt("current_position");
        }
        setupRangeBar(position);
        updatePlayButtonImage();

        /* Once laid out, aligns the trim button to the parent's right/end edge if needed. */
        if (radioGroup.getVisibility() == View.VISIBLE) {
            trimButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself first, so the alignment check runs only on the first layout
                    // pass.
                    trimButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (AppUtils.isViewAbove(radioGroup, trimButton)) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) trimButton.getLayoutParams();
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // ALIGN_PARENT_END exists only from API 17, so older devices get the
                        // right-edge rule alone.
                        if (audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(17)) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets up rangeBar implementation with this specific use case.
     *
     * @param currentPosition position to set to
     */
    private void setupRangeBar(int currentPosition) {
        // Pin drags refresh the selection labels, progress drags seek the player in milliseconds,
        // and refresh requests show the progress pin only while playing or paused.
        rangeBar.setOnRangeBarChangeListener(new RangeBar.RangeBarListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                updateSelectionUi();
            }

            @Override
            public void onProgressChanged(RangeBar rangeBar, int progress, String value) {
                PlaybackManager.getInstance().seekTo(progress * 1000);
            }

            @Override
            public void onRefreshRequested() {
                PlaybackStates.PlaybackState state = PlaybackManager.getInstance().getPlayerState();
                if (state == PlaybackStates.PlaybackState.STATE_PLAYING || state == PlaybackStates.PlaybackState.STATE_PAUSED) {
                    rangeBar.enableProgressPin();
                } else {
                    rangeBar.disableProgressPin();
                }
            }
        });

        // -1 marks an unknown duration; the bar then keeps its default ticks and the saved
        // position is not applied.
        long duration = recordingInfo.getDuration();
        if (duration != -1) {
            // Whole seconds, truncated: 65400 ms gives 65 ticks, so the bar runs from 0 to 65;
            // anything under 2000 ms gives at most 1 and leaves the defaults in place.
            int ticks = (int) (duration / 1000);
            if (ticks > 1) {
                rangeBar.setTickStart(0);
                rangeBar.setTickInterval(1);
                rangeBar.setTickEnd(ticks);
                rangeBar.setProgress(currentPosition);
            }
        }

        // Built from tickEnd, so the total shows the truncated length: for example, 65 gives 65000
        // ms.
        String totalDuration = audiorec.com.audioreccommons.util.AppUtils.formatElapsed((int) rangeBar.getTickEnd() * 1000L);
        totalDurationTextView.setText("/ " + totalDuration);
        updateDurationVisibility();
    }

    /**
     * Updates remaining duration and total duration visibility
     */
    private void updateDurationVisibility() {
        PlaybackStates.PlaybackState state = PlaybackManager.getInstance().getPlayerState();
        // INVISIBLE rather than GONE, so the labels keep their layout space while hidden.
        int visibility = View.INVISIBLE;
        if (state == PlaybackStates.PlaybackState.STATE_PLAYING || state == PlaybackStates.PlaybackState.STATE_PAUSED) {
            visibility = View.VISIBLE;
        }
        totalDurationTextView.setVisibility(visibility);
        remainingDurationTextView.setVisibility(visibility);
    }

    /**
     * Updates the views according to selection details.
     */
    private void updateSelectionUi() {
        // Picks one of three cases: the whole recording is selected, so there is nothing to trim;
        // the range is empty or reversed; or the selection is valid and its length is shown, for
        // example left 10 and right 25 formats 15000 ms.
        float tickStart = rangeBar.getTickStart();
        float tickEnd = rangeBar.getTickEnd();
        int left = rangeBar.getLeftIndex();
        int right = rangeBar.getRightIndex();

        Drawable startIcon = null;
        if (left == tickStart && right == tickEnd) {
            statusTextView.setText(R.string.invalid_selection_1);
            startIcon = ContextCompat.getDrawable(this, R.drawable.ic_advanced);
            playSelectedButton.setVisibility(View.GONE);
            if (audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(21)) {
                startIcon.setTint(ContextCompat.getColor(this, R.color.accent));
            }
            // A gray tint marks trimming as unavailable; trimButtonPressed still runs its own
            // checks.
            trimButton.setBackgroundTintList(ColorStateList.valueOf(audiorec.com.audioreccommons.util.AppUtils.getColorCompat(R.color.accent_gray)));
        } else if (left >= right) {
            statusTextView.setText(R.string.invalid_selection_2);
            startIcon = ContextCompat.getDrawable(this, R.drawable.ic_advanced);
            playSelectedButton.setVisibility(View.GONE);
            if (audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(21)) {
                startIcon.setTint(ContextCompat.getColor(this, R.color.accent));
            }
            trimButton.setBackgroundTintList(ColorStateList.valueOf(audiorec.com.audioreccommons.util.AppUtils.getColorCompat(R.color.accent_gray)));
        } else {
            String selectedDuration = audiorec.com.audioreccommons.util.AppUtils.formatElapsed((right - left) * 1000L);
            statusTextView.setText(getString(R.string.valid_selection, selectedDuration));
            playSelectedButton.setVisibility(View.VISIBLE);
            trimButton.setBackgroundTintList(ColorStateList.valueOf(audiorec.com.audioreccommons.util.AppUtils.getColorCompat(R.color.accent)));
        }

        statusTextView.setCompoundDrawablesWithIntrinsicBounds(startIcon, null, null, null);
        startTextView.setText(audiorec.com.audioreccommons.util.AppUtils.formatElapsed((left) * 1000L));
        endTextView.setText(audiorec.com.audioreccommons.util.AppUtils.formatElapsed((right) * 1000L));
    }


    /*
     * Playback logic
     */

    /**
     * Starts posting progress updates on the range bar
     */
    private void startProgressUpdates() {
        // Runs the first tick at once. The updater then re-posts itself every 500 ms; an earlier
        // one is removed first, so only one polls.
        rangeBar.removeCallbacks(progressUpdater);
        progressUpdater = new ProgressUpdater();
        rangeBar.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        if (progressUpdater != null) {
            rangeBar.removeCallbacks(progressUpdater);
        }
        // Also clears both flags, so every stop path leaves the play icon in the play state and
        // ends selected-portion mode.
        isPlayingSelectedPortion = false;
        isPlaying = false;
    }

    /**
     * Changes the play button icon based on playing status
     */
    private void updatePlayButtonImage() {
        // The icon follows the local flag, not the player's reported state.
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_action_pause_black);
        } else {
            playButton.setImageResource(R.drawable.ic_action_play_black);
        }
    }


    /*
     * Handlers
     */

    public void playButtonPressed(View view) {
        // The flag flips before the player acts; later stop-type callbacks reset it through
        // stopProgressUpdates.
        isPlaying = !isPlaying;
        updatePlayButtonImage();
        // Points the shared manager at this recording on each press, before toggling.
        PlaybackManager.getInstance().setCurrentRecording(recording);
        PlaybackManager.getInstance().togglePlayPause();
    }

    public void playSelectedButtonPressed(View view) {
        // Set before playback starts, so onPrepared seeks to the left pin and the updater stops at
        // the right pin.
        isPlayingSelectedPortion = true;
        int progress = rangeBar.getLeftIndex();
        rangeBar.setProgress(progress);
        PlaybackManager.getInstance().seekTo(progress * 1000);
        // If the player is already running, only the seek to the left pin takes effect.
        if (!isPlaying) {
            playButtonPressed(null);
        }
    }

    public void rewindButtonPressed(View view) {
        int progress = rangeBar.getMiddleIndex();
        // Steps back 5 seconds, stopping at 0: index 3 becomes 0, and index 12 becomes 7.
        progress = (progress < 5) ? 0 : progress - 5;

        // When not playing, only the pin moves; the player is not sought.
        if (isPlaying) {
            PlaybackManager.getInstance().seekTo(progress * 1000);
        }
        rangeBar.setProgress(progress);
    }

    public void forwardButtonPressed(View view) {
        int progress = rangeBar.getMiddleIndex();
        // max is the last tick index: with 66 ticks it is 65, so 62 jumps to 65 and 40 moves to
        // 45.
        int max = rangeBar.getTickCount() - 1;
        progress = (progress > max - 5) ? max : progress + 5;

        if (isPlaying) {
            PlaybackManager.getInstance().seekTo(progress * 1000);
        }
        rangeBar.setProgress(progress);
    }

    public void trimButtonPressed(View view) {
        int leftIndex = rangeBar.getLeftIndex();
        int rightIndex = rangeBar.getRightIndex();
        // Pin indices are seconds, so index 10 becomes 10000 ms.
        long startPointMillis = leftIndex * 1000;
        long endPointMillis = rightIndex * 1000;
        long duration = endPointMillis - startPointMillis;

        boolean keepUnselectedArea = radioGroup.getCheckedRadioButtonId() == R.id.keepUnselectedArea_radioButton;

        // Rejects an empty or reversed range (right not after left) and a selection covering the
        // whole bar from 0 to the last tick.
        if (duration < 1 || (leftIndex == 0 && rightIndex == rangeBar.getTickCount() - 1)) {
            Toast.makeText(this, R.string.invalid_selection, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.equals(recording.getFile().getAbsolutePath(), getOutputFileName())) {
            Toast.makeText(this, R.string.could_not_overwrite, Toast.LENGTH_SHORT).show();
        } else {
            // Playback is stopped before the dialog is shown.
            PlaybackManager.getInstance().stopPlayback();

            TrimDialogFragment trimDialogFragment = new TrimDialogFragment();
            Bundle bundle = new Bundle();
            TrimDescriptor trimInfo = new TrimDescriptor();
            trimInfo.recording = recording;
            trimInfo.recordingInfo = recordingInfo;
            trimInfo.outputPath = getOutputFileName();
            trimInfo.startMillis = startPointMillis;
            trimInfo.endMillis = endPointMillis;
            trimInfo.keepUnselectedArea = keepUnselectedArea;
            // The descriptor reaches the dialog as its "trim_info" argument.
            bundle.putParcelable("trim_info", trimInfo);
            trimDialogFragment.setArguments(bundle);
            trimDialogFragment.show(getSupportFragmentManager(), "trim_dialog");
        }
    }

    /**
     * Moves the left pin to the current position; if that passes the right pin, the right pin
     * follows, so left never exceeds right. For example, progress 30 with right at 20 puts both at
     * 30, which the UI shows as an invalid selection.
     */
    public void markStartButtonPressed(View view) {
        int progress = rangeBar.getMiddleIndex();
        int right = rangeBar.getRightIndex();
        rangeBar.setLeftProgress(progress);
        if (progress > right) {
            rangeBar.setRightProgress(progress);
        }
        updateSelectionUi();
    }

    /**
     * The mirror of marking the start: if the new end is before the left pin, the left pin moves
     * back to it.
     */
    public void markEndButtonPressed(View view) {
        int progress = rangeBar.getMiddleIndex();
        int left = rangeBar.getLeftIndex();
        rangeBar.setRightProgress(progress);
        if (left > progress) {
            rangeBar.setLeftProgress(progress);
        }
        updateSelectionUi();
    }

    private String getOutputFileName() {
        // Recomputed on each call from the current edit text and the recording's extension,
        // through PathsFactory's directory.
        return PathsFactory.getInstance().getPathInDir(fileNameEditText.getText().toString(), recording.getExtension());
    }


    /*
     * Callbacks
     */

    @Override
    public void onCancel(DialogInterface dialog) {
        // Leaves the screen after any cancellation reported to this activity.
        Toast.makeText(this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        finish();
    }


    /**
     * Runnable class for updating play progress
     */
    private class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            if (mediaPlayer != null) {
                // Integer division truncates to whole seconds before ceil is applied: 12750 ms
                // gives 12.
                int position = (int) Math.ceil(mediaPlayer.getCurrentPosition() / 1000);
                // In selected-portion mode, a position before the left pin is shown at the left
                // pin; at or past the right pin the pin is set, polling stops, playback is
                // toggled, and the method returns without re-posting.
                if (isPlayingSelectedPortion) {
                    if (position < rangeBar.getLeftIndex()) {
                        position = rangeBar.getLeftIndex();
                    } else if (position >= rangeBar.getRightIndex()) {
                        rangeBar.setProgress(position);
                        stopProgressUpdates();
                        PlaybackManager.getInstance().togglePlayPause();
                        return;
                    }
                }
                rangeBar.setProgress(position);
                String elapsed = audiorec.com.audioreccommons.util.AppUtils.formatElapsed(position * 1000L);
                remainingDurationTextView.setText(elapsed);
            }
            // Re-posts itself every 500 ms, even while mediaPlayer is null, until removeCallbacks
            // cancels it.
            rangeBar.postDelayed(this, 500);
        }
    }


}
