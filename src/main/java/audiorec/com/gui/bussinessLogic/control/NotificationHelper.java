/*
 * Builds ongoing notifications for recording and playback and posts them through
 * NotificationManager. showNotification picks the state, NotificationBuilder turns it into text
 * and buttons, and each button is a broadcast PendingIntent carrying an action string. Posting
 * with an id already shown replaces that notification in place, so each id keeps one slot.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.main.AudioRecActivity;

import com.audioRec.pro.R;

/**
 * Builds and posts the recorder (id 1) and player (id 2) notifications. Their buttons broadcast the
 * actions that NotificationActionsBroadcast handles.
 */
public class NotificationHelper {

    private static NotificationHelper instance;

    /**
     * Recorder start and resume look the same. The player has a single state, so its notification
     * always offers previous, pause and next.
     */
    public enum NotificationState {
        RECORDER_STARTED,
        RECORDER_RESUMED,
        RECORDER_PAUSED,
        PLAYER_STARTED
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Posts (or replaces) the notification with the given id.
     */
    public void showNotification(Context context, int id, NotificationState state) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, new NotificationBuilder(context, state).build());
    }

    public static class NotificationBuilder {

        private Context context;
        private NotificationState state;

        public NotificationBuilder(Context context, NotificationState state) {
            this.context = context;
            this.state = state;
        }

        public Notification build() {
            Intent openIntent = new Intent(context, AudioRecActivity.class);
            // SINGLE_TOP reuses the activity when it is already on top of its task, instead of
            // stacking a second copy.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_btn_speak_now)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true);

            switch (state) {
                case RECORDER_STARTED:
                case RECORDER_RESUMED:
                    builder.setContentText(context.getString(R.string.recorder_recording))
                            .addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), action("act_pause_recorder"))
                            .addAction(R.drawable.ic_action_stop, context.getString(R.string.stop), action("act_stop_recorder"));
                    break;
                case RECORDER_PAUSED:
                    builder.setContentText(context.getString(R.string.recorder_paused))
                            .addAction(android.R.drawable.ic_media_play, context.getString(R.string.resume), action("act_resume_recorder"))
                            .addAction(R.drawable.ic_action_stop, context.getString(R.string.stop), action("act_stop_recorder"));
                    break;
                case PLAYER_STARTED:
                    // Calling PlaybackManager.getInstance here also asks the player service to
                    // bind, as it does on every call. With no current recording, the text is
                    // empty.
                    ARRecording recording = PlaybackManager.getInstance().getCurrentRecording();
                    builder.setContentText(recording != null ? recording.getBaseName() : "")
                            .addAction(android.R.drawable.ic_media_previous, context.getString(R.string.previous), action("act_previous"))
                            .addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), action("act_pause_player"))
                            .addAction(android.R.drawable.ic_media_next, context.getString(R.string.next), action("act_next"));
                    break;
            }
            return builder.build();
        }

        private PendingIntent action(String action) {
            // Sent to this app only; AudioRecActivity registers the receiver for these actions.
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            // All buttons share request code 0 but stay distinct PendingIntents because their
            // action strings differ. FLAG_UPDATE_CURRENT only refreshes an existing intent with
            // the same action, so buttons sharing an action, such as stop in both recorder states,
            // map to the same PendingIntent.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
