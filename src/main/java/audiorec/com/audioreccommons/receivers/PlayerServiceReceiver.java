/*
 * Notifies the listener when a player_service_started broadcast arrives; the action must match
 * exactly.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;

public class PlayerServiceReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("player_service_started".equals(intent.getAction()) && this.listener != null) {
            ((PlayerServiceListener)this.listener).onPlayerServiceStarted();
        }
    }

    public static interface PlayerServiceListener
    extends BaseReceiver.Listener {
        public void onPlayerServiceStarted();
    }
}
