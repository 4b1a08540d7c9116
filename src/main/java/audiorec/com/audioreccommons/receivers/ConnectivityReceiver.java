/*
 * Handles the system connectivity broadcast by checking the active network and telling the
 * listener whether the device is offline.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A null active network counts as offline; a network that is still connecting counts
            // as connected.
            NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (this.listener != null) {
                // The listener receives true when there is no active connection.
                ((ConnectivityListener)this.listener).onConnectivityChanged(!connected);
            }
        }
    }

    /**
     * The listener set on this receiver must implement this interface, since onReceive casts it.
     */
    public static interface ConnectivityListener
    extends BaseReceiver.Listener {
        public void onConnectivityChanged(boolean disconnected);
    }
}
