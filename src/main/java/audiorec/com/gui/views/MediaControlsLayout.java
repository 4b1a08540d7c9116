/*
 * A playback control bar. onFinishInflate wires a play button and optional rewind, forward,
 * previous and next buttons to one static click listener, which turns each click into a
 * PlaybackManager call. While attached, the view is registered with PlayerServiceConnector. Its
 * prepared, started, paused, stopped and error callbacks switch the play button between the pause
 * and play icons. The icon is also set from PlaybackManager's state on attach and on each
 * visibility change. After the first layout pass, one-shot layout listeners move the rewind and
 * forward captions by half the width difference between each button and its label. A MediaPlayer
 * completion stops playback through PlaybackManager.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates;
import audiorec.com.gui.bussinessLogic.interfaces.ProgressListener;
import audiorec.com.gui.services.PlayerServiceConnector;

import com.audioRec.pro.R;

public class MediaControlsLayout extends RelativeLayout implements MediaPlayer.OnCompletionListener, ProgressListener {

    /**
     * These are static resource ids shared by all instances. onPrepared and onStarted show the
     * pause icon, and onPaused, onStopped and onError show the play icon.
     */
    private static int playDrawable = R.drawable.ic_media_play;
    private static int pauseDrawable = R.drawable.ic_media_pause;
    /**
     * One listener instance serves all five buttons and tells them apart by view id. It holds no
     * reference to this view.
     */
    private ControlsClickListener clickListener = new ControlsClickListener();
    private ImageButton playButton;

    public MediaControlsLayout(Context context) {
        super(context);
    }

    public MediaControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaControlsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // The play button gets no null check, so every layout that uses this view must contain
            // it. The other four buttons are optional and are null-checked.
            playButton = (ImageButton) findViewById(R.id.playButton);
            final View rewindButton = findViewById(R.id.rewindButton);
            final View forwardButton = findViewById(R.id.forwardButton);
            final View previousButton = findViewById(R.id.previous_button);
            final View nextButton = findViewById(R.id.next_button);
            playButton.setOnClickListener(clickListener);
            if (rewindButton != null) {
                rewindButton.setOnClickListener(clickListener);
                // Widths are known only after layout, so the caption offset is computed in the
                // first global layout callback. The callback removes itself first, so it runs only
                // once.
                rewindButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists from Jelly Bean on. Older releases
                        // only have the deprecated removeGlobalOnLayoutListener.
                        if (AppUtils.isApiAtLeast(VERSION_CODES.JELLY_BEAN)) {
                            rewindButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            rewindButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        TextView descriptionView = (TextView) findViewById(R.id.prevButtonDescription);
                        if (descriptionView != null) {
                            // The label moves by half the width difference between button and
                            // label. A 96 px button and a 60 px label give (96 - 60) / 2 = 18 px
                            // added to the margin. A label wider than the button gives a negative
                            // shift.
                            int correction = (rewindButton.getWidth() - descriptionView.getWidth()) / 2;
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                            // From API 17 on, the start margin changes, so right-to-left layouts
                            // shift the matching way, and setLayoutParams applies it. Before 17,
                            // leftMargin is raised in place.
                            if (AppUtils.isApiAtLeast(17)) {
                                layoutParams.setMarginStart(correction + layoutParams.getMarginStart());
                                descriptionView.setLayoutParams(layoutParams);
                            } else {
                                layoutParams.leftMargin += correction;
                            }
                        }
                    }
                });
            }
            if (forwardButton != null) {
                forwardButton.setOnClickListener(clickListener);
                forwardButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (AppUtils.isApiAtLeast(VERSION_CODES.JELLY_BEAN)) {
                            forwardButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            forwardButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        TextView descriptionView = (TextView) findViewById(R.id.nextButtonDescription);
                        if (descriptionView != null) {
                            // This does the same width arithmetic as for the rewind caption,
                            // applied to the forward button and its label.
                            int correction = (forwardButton.getWidth() - descriptionView.getWidth()) / 2;
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                            if (AppUtils.isApiAtLeast(17)) {
                                layoutParams.setMarginStart(correction + layoutParams.getMarginStart());
                                descriptionView.setLayoutParams(layoutParams);
                            } else {
                                layoutParams.leftMargin += correction;
                            }
                        }
                    }
                });
            }
            if (previousButton != null) {
                previousButton.setOnClickListener(clickListener);
            }
            if (nextButton != null) {
                nextButton.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The view is registered on attach and removed on detach, so playback callbacks reach
            // it only while it is in a window. The icon is set here from the current state because
            // events that happened before attach were not seen.
            PlayerServiceConnector.getInstance().addListener(this);
            if (PlaybackManager.getInstance().getPlayerState() == PlaybackStates.PlaybackState.STATE_PLAYING) {
                playButton.setImageResource(pauseDrawable);
            } else {
                playButton.setImageResource(playDrawable);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PlayerServiceConnector.getInstance().removeListener(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // playButton is still null before onFinishInflate and in edit mode, so the icon is not set
        // in those cases.
        if (playButton != null) {
            boolean playing = PlaybackManager.getInstance().getPlayerState() == PlaybackStates.PlaybackState.STATE_PLAYING;
            playButton.setImageResource(playing ? pauseDrawable : playDrawable);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(MediaControlsLayout.class.getName(), "Sending ACTION to PlayerService -> MSG_STOP_PLAYER");
        // A MediaPlayer completion leads to a full stop through PlaybackManager, not to a pause.
        PlaybackManager.getInstance().stopPlayback();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onPrepared() {
        // After the drawable swap, invalidate and requestLayout ask for a redraw and a new layout
        // pass. The other state callbacks below do the same with their icon.
        playButton.setImageResource(pauseDrawable);
        invalidate();
        requestLayout();
    }

    @Override
    public void onStarted() {
        playButton.setImageResource(pauseDrawable);
        invalidate();
        requestLayout();
    }

    @Override
    public void onPaused() {
        playButton.setImageResource(playDrawable);
        invalidate();
        requestLayout();
    }

    @Override
    public void onStopped() {
        playButton.setImageResource(playDrawable);
        invalidate();
        requestLayout();
    }

    @Override
    public void onError() {
        playButton.setImageResource(playDrawable);
        invalidate();
        requestLayout();
    }

    private static class ControlsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.playButton) {
                PlaybackManager.getInstance().togglePlayPause();
            } else if (viewId == R.id.rewindButton) {
                // Rewind is clamped at 0. For example, at 3000 ms with a 5 s step, 3000 - 5000 =
                // -2000, so seekTo(0) is called.
                int pos = Math.max(0, PlaybackManager.getInstance().getCurrentPosition() - (RecordingUtils.getRewindStepSeconds() * 1000));
                PlaybackManager.getInstance().seekTo(pos);
            } else if (viewId == R.id.forwardButton) {
                // Forward adds the step in milliseconds and passes the sum to seekTo as it is. For
                // example, 58000 + 5 * 1000 = 63000.
                int pos = PlaybackManager.getInstance().getCurrentPosition() + (RecordingUtils.getForwardStepSeconds() * 1000);
                PlaybackManager.getInstance().seekTo(pos);
            } else if (viewId == R.id.previous_button) {
                PlaybackManager.getInstance().playPrevious();
            } else if (viewId == R.id.next_button) {
                PlaybackManager.getInstance().playNext();
            }
        }
    }
}
