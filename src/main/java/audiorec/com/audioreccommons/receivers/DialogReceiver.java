/*
 * Turns an AUDIO_REC_DIALOG broadcast, matched ignoring case, into a showDialog call built from
 * the title, message and type extras.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class DialogReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("AUDIO_REC_DIALOG".equalsIgnoreCase(intent.getAction()) && this.listener != null) {
            String titleExtra = intent.getStringExtra("dialog_title");
            // A missing title or message becomes an empty string, so the listener never gets null.
            String title = titleExtra != null ? titleExtra : "";
            String messageExtra = intent.getStringExtra("dialog_message");
            String message = messageExtra != null ? messageExtra : "";
            // The type falls back to 1234 when the extra is absent.
            int type = intent.getIntExtra("dialog_type", 1234);
            ((DialogListener)this.listener).showDialog(title, message, type);
        }
    }

    public static interface DialogListener
    extends BaseReceiver.Listener {
        public void showDialog(String title, String message, int type);
    }
}
