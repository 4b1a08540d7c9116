/*
 * Base for broadcast receivers that forward matching intents to one optional listener, which each
 * subclass casts to its own listener interface.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver
extends BroadcastReceiver {
    /**
     * Null until setListener and after clearListener.
     */
    protected Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static interface Listener {
    }
}
