/*
 * Forwards an ACTION_LOW_STORAGE broadcast to the listener together with the storage limit text it
 * carries.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class LowStorageReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_LOW_STORAGE".equals(intent.getAction())) {
            String limit;
            String limitExtra = intent.getStringExtra("LIMIT_STORAGE_KEY");
            if (this.listener != null) {
                LowStorageListener lowStorageListener = (LowStorageListener)this.listener;
                // When the broadcast has no limit extra, the listener gets the fixed text "11 MB".
                limit = limitExtra == null ? "11 MB" : limitExtra;
                lowStorageListener.onLowStorage(limit);
            }
        }
    }

    public static interface LowStorageListener
    extends BaseReceiver.Listener {
        public void onLowStorage(String limit);
    }
}
