package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class DialogReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Action matched ignoring case; without a listener the broadcast is dropped.
        if ("AUDIO_REC_DIALOG".equalsIgnoreCase(intent.getAction()) && this.listener != null) {
            String string2 = intent.getStringExtra("dialog_title");
            // A missing title or message is passed on as an empty string, never null.
            String string3 = string2 != null ? string2 : "";
            String string4 = intent.getStringExtra("dialog_message");
            String string = string4 != null ? string4 : "";
            // 1234 is passed as the type when the extra is absent.
            int n2 = intent.getIntExtra("dialog_type", 1234);
            ((DialogListener)this.listener).showDialog(string3, string, n2);
        }
    }

    public static interface DialogListener
    extends BaseReceiver.Listener {
        public void showDialog(String title, String message, int type);
    }
}
