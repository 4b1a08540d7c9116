/*
 * Fills a child CustomSeekBarLayout from PlaybackManager. updateProgress sets the bar's maximum to
 * the duration and its progress to the current position, and writes both labels as formatted
 * times. After inflation the view is invisible. This class shows it, with fresh values, only when
 * it is attached while the player state is PLAYING.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates;

import com.audioRec.pro.R;

public class PlayerSeekBarLayout extends RelativeLayout {
    private CustomSeekBarLayout seekBarLayout;

    public PlayerSeekBarLayout(Context context) {
        super(context);
    }

    public PlayerSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    protected void initViews() {
        if (!isInEditMode()) {
            // The child must have the id custom_seekbar. Its own views are bound by then, because
            // children finish inflating before their parent's onFinishInflate runs.
            seekBarLayout = (CustomSeekBarLayout) findViewById(R.id.custom_seekbar);
            updateProgress();
            setVisibility(View.INVISIBLE);
        }
    }

    private void refreshProgress() {
        updateProgress();
    }

    public void updateProgress() {
        int duration = PlaybackManager.getInstance().getDuration();
        seekBarLayout.setTotal(AppUtils.formatElapsed(duration));

        // Max and progress use the same unit that PlaybackManager returns, so the thumb sits at
        // position / duration. For example, 30000 of 120000 places it a quarter of the way along.
        seekBarLayout.seekBar.setMax(duration);
        int currentPosition = PlaybackManager.getInstance().getCurrentPosition();
        seekBarLayout.seekBar.setProgress(currentPosition);

        String elapsed = AppUtils.formatElapsed(currentPosition);
        seekBarLayout.setProgress(elapsed);
    }

    public void stopUpdating() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (PlaybackManager.getInstance().getPlayerState() == PlaybackStates.PlaybackState.STATE_PLAYING) {
            refreshProgress();
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopUpdating();
    }
}
