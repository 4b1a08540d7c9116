/*
 * Gives the app one shared object for binding to PlayerService, sending it integer-coded requests
 * and relaying its event messages to registered ProgressListeners. Binding is asynchronous:
 * bindToPlayerService marks the connector bound at once, but requests are forwarded only after
 * onServiceConnected has stored the binder. The same callback registers the connector's Messenger
 * with code 1. Events come back through that Messenger to PlayerMessageHandler, which turns codes
 * 3 to 8 into listener callbacks. Unbinding first sends code 2 so the service drops the Messenger.
 */
package audiorec.com.gui.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import audiorec.com.audioreccommons.receivers.PlayerServiceReceiver;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.gui.bussinessLogic.interfaces.ProgressListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Player Service Connector - a class allowing binding connection with the audio player service.
 * <p/>
 * Use Case Examples:
 * 1. Bind Service
 * 2. Attach event listeners to the main service.
 * 3. Start or stop audio player functionality.
 * 4. Unbind from service.
 */
public class PlayerServiceConnector implements PlayerServiceReceiver.PlayerServiceListener {

    /**
     * Set as soon as binding is requested, not when the connection completes.
     */
    boolean isBound;
    PlayerService.PlayerBinder playerBinder = null;
    PlayerService playerService = null;
    /**
     * The same Messenger is sent with both register and unregister, so the service can find and
     * remove it.
     */
    final Messenger messenger = new Messenger(new PlayerMessageHandler(this));
    private PlayerConnection connection = new PlayerConnection(this);
    ArrayList<ProgressListener> listeners = new ArrayList<>();
    /**
     * Created lazily on the first getInstance call.
     */
    private static PlayerServiceConnector instance;

    private PlayerServiceConnector() {
        super();
    }

    // Singleton class
    public static PlayerServiceConnector getInstance() {
        if (instance == null) {
            instance = new PlayerServiceConnector();
        }
        return instance;
    }

    public void addListener(ProgressListener listener) {
        // Holds the same lock the handler holds while dispatching, so the list cannot change in
        // the middle of a dispatch. A listener that is already present is not added again.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ProgressListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void sendMessage(int message) {
        sendMessageWithData(message, null);
    }

    public void sendMessageWithData(int message, Bundle data) {
        // Requests made before onServiceConnected, or after a disconnect, are silently dropped.
        if (isBound && playerBinder != null) {
            Message msg = Message.obtain(null, message);
            if (data != null) {
                msg.setData(data);
            }
            // Goes straight into the service's handler in the same process. No replyTo is
            // attached.
            playerBinder.sendToHandler(msg);
        }
    }

    public boolean isBound() {
        return isBound;
    }

    public PlayerService getService() {
        return playerService;
    }

    public void bindToPlayerService() {
        if (!isBound) {
            Intent intent = new Intent(AppContext.appContext, PlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. Binding through the
            // application context ties the binding to the app rather than to an activity.
            AppContext.appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    public void unbindFromPlayerService() {
        if (isBound) {
            // When the connection never completed, no unregister message can be sent, but the
            // binding is still released.
            if (playerBinder != null) {
                // unregister this client
                Message msg = Message.obtain(null, 2);
                msg.replyTo = messenger;
                playerBinder.sendToHandler(msg);
            }
            AppContext.appContext.unbindService(connection);
            isBound = false;
        }
    }

    @Override
    public void onPlayerServiceStarted() {
    }

    private static class PlayerConnection implements ServiceConnection {

        // hard reference to the connector
        WeakReference<PlayerServiceConnector> clientRef;
        final PlayerServiceConnector client;

        public PlayerConnection(PlayerServiceConnector client) {
            this.clientRef = new WeakReference<>(client);
            this.client = clientRef.get();
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast works only while the service runs in this process.
            client.playerBinder = (PlayerService.PlayerBinder) service;
            client.playerService = client.playerBinder.getService();

            // register this client
            Message msg = Message.obtain(null, 1);
            // Registration carries this Messenger so the service can send events back.
            msg.replyTo = client.messenger;
            client.playerBinder.sendToHandler(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // isBound stays true, so requests are dropped until the system reconnects and
            // onServiceConnected registers the client again.
            client.playerBinder = null;
            client.playerService = null;
        }
    }

    private static class PlayerMessageHandler extends Handler {

        // hard reference to the connector
        WeakReference<PlayerServiceConnector> clientRef;
        final PlayerServiceConnector client;

        public PlayerMessageHandler(PlayerServiceConnector client) {
            this.clientRef = new WeakReference<>(client);
            this.client = clientRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (client.listeners) {
                Log.d(PlayerServiceConnector.class.getName(), "Action Received: " + msg.what);
                // The event codes do not map to callbacks by name. Resumed (3) calls onStarted,
                // started (4) calls onPrepared, and released (8) is reported as onError.
                switch (msg.what) {

                    case 8: // player released
                        for (ProgressListener l : client.listeners) {
                            l.onError();
                        }
                        break;
                    case 7: // track completed
                        for (ProgressListener l : client.listeners) {
                            l.onCompleted();
                        }
                        break;
                    case 5: // player paused
                        for (ProgressListener l : client.listeners) {
                            l.onPaused();
                        }
                        break;
                    case 3: // player resumed
                        for (ProgressListener l : client.listeners) {
                            l.onStarted();
                        }
                        break;
                    case 4: // player started
                        for (ProgressListener l : client.listeners) {
                            l.onPrepared();
                        }
                        break;
                    case 6: // player stopped
                        for (ProgressListener l : client.listeners) {
                            l.onStopped();
                        }
                        break;
                    default:
                        // Any other code goes to the base Handler, which ignores it.
                        super.handleMessage(msg);
                }
            }
        }
    }
}
