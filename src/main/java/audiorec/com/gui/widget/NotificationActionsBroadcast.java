/*
 * Maps each notification action string to one call on the RecordingController or PlaybackManager
 * singleton; an action it doesn't know is ignored.
 */
package audiorec.com.gui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;

/**
 * Receives the notification buttons' actions (registered by AudioRecActivity) and passes each to
 * the recorder or the player.
 */
public class NotificationActionsBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each comparison calls equals on the constant, so an intent without an action matches
        // nothing instead of throwing.
        String action = intent.getAction();
        if ("act_pause_recorder".equals(action)) {
            RecordingController.getInstance().pauseRecording();
        } else if ("act_stop_recorder".equals(action)) {
            RecordingController.getInstance().stopRecording();
        } else if ("act_resume_recorder".equals(action)) {
            // As on the recorder screen, a paused recording resumes through startRecording.
            RecordingController.getInstance().startRecording();
        } else if ("act_previous".equals(action)) {
            PlaybackManager.getInstance().playPrevious();
        } else if ("act_pause_player".equals(action)) {
            // This single action toggles, so the same button both pauses and resumes playback.
            PlaybackManager.getInstance().togglePlayPause();
        } else if ("act_next".equals(action)) {
            PlaybackManager.getInstance().playNext();
        }
    }
}
