/*
 * Passes the new and old folder paths from an ACTION_RECORDINGS_FOLDER_CHANGED broadcast to the
 * listener.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class RecordingsFolderReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_RECORDINGS_FOLDER_CHANGED".equals(intent.getAction()) && this.listener != null) {
            RecordingsFolderListener recordingsFolderListener = (RecordingsFolderListener)this.listener;
            String newPath = intent.getStringExtra("new_path");
            String oldPath = intent.getStringExtra("old_path");
            // Paths go through unchecked, so either may be null when its extra is absent; note the
            // order is new then old.
            recordingsFolderListener.onRecordingsFolderChanged(newPath, oldPath);
        }
    }

    public static interface RecordingsFolderListener
    extends BaseReceiver.Listener {
        public void onRecordingsFolderChanged(String newPath, String oldPath);
    }
}
