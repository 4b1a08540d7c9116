/*
 * Moves a seek bar and time label along with a MediaPlayer by reposting itself on the seek bar
 * every 100 ms; ProgressViews bundles the three objects it reads, all of which must be set before
 * the first run.
 */
package audiorec.com.gui.playback;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import audiorec.com.audioreccommons.util.AppUtils;

public class ProgressUpdater implements Runnable {

    private ProgressViews views;

    public ProgressUpdater(ProgressViews views) {
        this.views = views;
    }

    public ProgressViews getViews() {
        return views;
    }

    @Override
    public void run() {
        int refreshRate = 100;
        // Used only if the player throws IllegalStateException: progress 4000 gives an estimate of
        // 4100, but a readable position of 4120 replaces it.
        int progress = views.seekBar.getProgress() + refreshRate;
        try {
            progress = views.player.getCurrentPosition();
        } catch (IllegalStateException e) {
            // player not ready: keep the estimated progress
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Past the bar's maximum the loop ends unless the player is looping; these returns are how
        // reposting stops.
        if (progress > views.seekBar.getMax()) {
            try {
                if (!views.player.isLooping()) {
                    return;
                }
            } catch (IllegalStateException e) {
                return;
            }
        }
        views.seekBar.setProgress(progress);
        views.timeLabel.setText(AppUtils.formatTime(progress));
        views.seekBar.postDelayed(this, refreshRate);
    }

    public static class ProgressViews {
        public SeekBar seekBar;
        public TextView timeLabel;
        public MediaPlayer player;
    }
}
