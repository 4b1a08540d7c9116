/*
 * Keeps one process-wide binding to RecorderService and hands out its binder as a
 * RecordingControl. bind() only requests the connection, and bound and engine are set later in
 * RecorderConnection.onServiceConnected. That callback then broadcasts "RECORDER_SERVICE_BOUNDED"
 * through LocalBroadcastManager, so callers should wait for that broadcast before calling
 * getEngine(). unbind() detaches the engine's listener and releases the binding. An unexpected
 * service stop clears both fields and raises an error event.
 */
package audiorec.com.gui.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audiorecengine.commands.RecordingControl;

public class RecorderServiceManager {

    boolean bound;
    RecordingControl engine = null;

    private RecorderConnection connection = new RecorderConnection();

    private static RecorderServiceManager instance;

    private RecorderServiceManager() {
    }

    /**
     * Lazily creates the single manager on the first call, and later calls return that same
     * object.
     */
    public static RecorderServiceManager getInstance() {
        if (instance == null) {
            instance = new RecorderServiceManager();
        }
        return instance;
    }

    /**
     * The request is asynchronous: bound stays false until the system calls back, and
     * BIND_AUTO_CREATE starts the service if it is not running.
     */
    public void bind() {
        if (!bound) {
            Intent intent = new Intent(AppContext.appContext, RecorderService.class);
            AppContext.appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            Log.d(RecorderServiceManager.class.getName(), "Unbinding from recorder service...");
            // The engine's removeListener() runs before the binding is released, while the binder can
            // still be reached.
            if(engine != null) {
                engine.removeListener();
            }
            try {
                AppContext.appContext.unbindService(connection);
                // Reached only when unbindService did not throw; on an exception the stack trace
                // is printed and bound stays true.
                bound = false;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws IllegalAccessError instead of returning null when there is no live connection, for
     * example right after bind() before the callback arrives, or after a disconnect.
     */
    public RecordingControl getEngine() {
        if (bound && engine != null) {
            return engine;
        }else{
            throw new IllegalAccessError();
        }
    }

    public boolean isBound() {
        return bound;
    }

    private class RecorderConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to return its RecorderBinder from onBind, and that
            // binder itself is stored as the engine.
            RecorderService.RecorderBinder binder = (RecorderService.RecorderBinder) service;
            engine = binder;
            bound = true;
            Intent intent = new Intent("RECORDER_SERVICE_BOUNDED");
            LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service stops unexpectedly, not after unbind(). The
            // state is cleared so that getEngine() throws until a new connection arrives.
            bound = false;
            engine = null;
            AppUtils.sendEvent(new LabeledText("error", "critical", "recorder_service_unexpected_stopped"));
        }
    }
}
