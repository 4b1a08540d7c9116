/*
 * Tells the listener that settings changed when an ACTION_SETTINGS_CHANGED broadcast arrives, with
 * the action matched ignoring case.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class SettingsReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_SETTINGS_CHANGED".equalsIgnoreCase(intent.getAction()) && this.listener != null) {
            ((SettingsListener)this.listener).onSettingsChanged();
        }
    }

    public static interface SettingsListener
    extends BaseReceiver.Listener {
        public void onSettingsChanged();
    }
}
