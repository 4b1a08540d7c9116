/*
 * Connects the UI to the recorder service: binds it on demand, sends start, pause, stop, cancel
 * and append requests to its engine as commands, and passes engine events on to
 * RecordingStateListeners, home screen widgets and local broadcasts. A request made while unbound
 * is stored in triggeredAction (and pendingFile), bindRecorderService waits for the
 * "RECORDER_SERVICE_BOUNDED" broadcast, and onServiceBound attaches the event callback and
 * amplitude monitor before replaying the request. Engine events are posted to the main looper.
 * Stopped, aborted, error and released events unbind the service. State queries return false, 0 or
 * "" while unbound or when the engine cannot be reached.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.events.ErrorEvent;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.events.InfoEvent;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audiorecengine.commands.CancelCommand;
import audiorec.com.audiorecengine.commands.PauseCommand;
import audiorec.com.audiorecengine.commands.RecordingControl;
import audiorec.com.audiorecengine.commands.SetOutputFileCommand;
import audiorec.com.audiorecengine.commands.SetPathCommand;
import audiorec.com.audiorecengine.commands.StopCommand;
import audiorec.com.gui.bussinessLogic.interfaces.RecordingStateListener;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.receivers.ServiceBoundReceiver;
import audiorec.com.gui.services.RecorderServiceManager;
import audiorec.com.gui.widget.RecordingWidgetProvider;

import java.util.ArrayList;

/**
 * Lazily created singleton; it also serves as the listener for the service-bound receiver.
 */
public class RecordingController implements ServiceBoundReceiver.ServiceBoundListener {
    // callbacks
    private class ServiceEventListener implements EventListener {
        @Override
        public void onEvent(final Event event) {
            // Events may arrive on any thread; posting them to the main-looper handler makes
            // listener callbacks, widget updates and toasts run on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch(event.getType()) {
                        case ERROR:
                            // Engine errors are sent as a local "AUDIO_REC_ERRORS" broadcast with
                            // code 1 and a bundle holding the user message. The service stays
                            // bound in this case.
                            ErrorEvent errorEvent = (ErrorEvent) event;

                            Bundle extras = new Bundle();
                            extras.putString("userMessage", errorEvent.getError().getUserMessage());
                            Intent intent = new Intent("AUDIO_REC_ERRORS");
                            intent.putExtra("ERROR_CODE", 1);
                            intent.putExtra("ERROR_CODE_BUNDLE", extras);
                            LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);

                            // TODO: track issue!

                            break;
                        case RECORDER_STARTED:
                            // Widgets are refreshed before listeners hear onRecordingStarted.
                            notifyWidgets();

                            // Iteration holds the same lock as addListener and removeListener, so
                            // the list cannot change from another thread while it is being walked.
                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onRecordingStarted();
                                }
                            }
                            break;
                        case RECORDER_ABORTED:
                            // An aborted recording unbinds the service but leaves the widgets as
                            // they are.
                            unbindRecorderService();

                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onRecordingAborted();
                                }
                            }
                            break;
                        case RECORDER_STOPPED:
                            unbindRecorderService();

                            notifyWidgets();
                            // The recordings list is refreshed before listeners hear onRecordingStopped, so
                            // they see the new file.
                            RecordingManager.getInstance().refreshAfterAdd();

                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onRecordingStopped();
                                }
                            }
                            break;
                        case RECORDER_ERROR:
                            // Recorder failures unbind the service, refresh the widgets and reset
                            // listeners through onReset.
                            unbindRecorderService();
                            notifyWidgets();

                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onReset();
                                }
                            }
                            break;
                        case RECORDER_PAUSED:
                            // Pausing keeps the service bound, so a later startRecording goes
                            // straight to the engine.
                            notifyWidgets();

                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onRecordingPaused();
                                }
                            }
                            break;
                        case RECORDER_RELEASED:
                            // Release unbinds the service and refreshes the widgets before
                            // listeners hear onRelease.
                            unbindRecorderService();
                            notifyWidgets();

                            synchronized(listeners) {
                                for(RecordingStateListener listener : listeners) {
                                    listener.onRelease();
                                }
                            }
                            break;
                        case INFO:
                            InfoEvent infoEvent = (InfoEvent) event;
                            // Shows the engine's message with the duration value the event
                            // supplies.
                            Toast.makeText(AppContext.appContext, infoEvent.getMessage(), infoEvent.getDuration()).show();
                            break;
                    }
                }
            });
        }
    }

    private static RecordingController instance;

    /**
     * Records which request to replay once the service finishes binding.
     */
    private enum TriggeredAction {
        TriggeredActionNone,
        TriggeredActionRecord,
        TriggeredActionAppendRecording
    }

    /**
     * Guarded by its own monitor in every method and callback here.
     */
    ArrayList<RecordingStateListener> listeners = new ArrayList<RecordingStateListener>();

    private static final String TAG = RecordingController.class.getName();

    private RecorderServiceManager serviceConnector;
    private TriggeredAction triggeredAction;
    /**
     * Set when a start comes in while paused or after an append command is sent; cleared in
     * unbindRecorderService.
     */
    private boolean recordingRequested;
    /**
     * The WAV file waiting for the bind when an append was requested while unbound; cleared after
     * onServiceBound replays it.
     */
    private WAVFile pendingFile;

    // receiver notified when the recorder service is bound
    private ServiceBoundReceiver receiver;

    // service event handler
    private ServiceEventListener callback;

    // ui handler
    private Handler handler;

    private RecordingController() {
        serviceConnector = RecorderServiceManager.getInstance();

        callback = new ServiceEventListener();
        // Bound to the main looper, so posted event handling always runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static RecordingController getInstance() {
        if(instance == null) {
            instance = new RecordingController();
        }
        return instance;
    }

    public void addListener(RecordingStateListener listener) {
        synchronized(listeners) {
            // A listener already in the list (by equals) is not added twice, so each one hears an
            // event once.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(RecordingStateListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public void startRecording() {
        // While unbound, the request is stored and binding starts. onServiceBound then calls this
        // method again, which now takes the bound branch.
        if(!serviceConnector.isBound()) {
            triggeredAction = TriggeredAction.TriggeredActionRecord;
            bindRecorderService();
        } else {
            if(isPaused()) {
                recordingRequested = true;
            }

            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                // Each start asks PathsFactory for a fresh unique path in the recording directory
                // and sends it to the engine.
                recordingService.execute(new SetPathCommand(PathsFactory.getInstance().newRecordingPath()));
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
                // track
                AppUtils.sendEvent(new LabeledText("error", "critical", "start_failed:cannot_access_service"));
            }
        }
    }

    public void pauseRecording() {
        // Pause is only sent to a bound service; otherwise the call is just logged.
        if(!serviceConnector.isBound()) {
            Log.e(RecordingController.class.getName(), "PAUSE RECORDING called on illegal state. Recording service not bound anymore.");
        } else {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                recordingService.execute(new PauseCommand());
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
                // track
                AppUtils.sendEvent(new LabeledText("error", "critical", "pause_failed:cannot_access_service"));
            }
        }
    }

    public void appendRecording(WAVFile recording) {
        // A null recording is ignored entirely.
        if(recording != null) {
            // initialization
            SettingsHolder holder = SettingsManager.getInstance().getSettings();
            // Forces PCM encoding and copies the file's channel layout and sample rate into the
            // settings, so appended audio uses the same format as the existing WAV data. The
            // values are saved and reloaded before any command is sent.
            holder.getEncodingSetting().setValueAndNotify(EncodingSetting.Encoding.PCM.name(), true);
            holder.getChannelSetting().setValueAndNotify(String.valueOf(RecordingUtils.toChannelConfig(recording.getChannels())), true);
            holder.getSampleRateSetting().setValueAndNotify(String.valueOf(recording.getSampleRate()), true);

            holder.saveAll();
            holder.reloadAll();

            if(!serviceConnector.isBound()) {
                // The replay in onServiceBound calls this method again with pendingFile, so the
                // settings are applied a second time before the command goes out.
                triggeredAction = TriggeredAction.TriggeredActionAppendRecording;
                pendingFile = recording;
                bindRecorderService();
            } else {
                try {
                    RecordingControl recordingService = serviceConnector.getEngine();
                    // The command carries the existing file path and its duration in milliseconds,
                    // so the engine can continue from the end of that recording.
                    recordingService.execute(new SetOutputFileCommand(recording.getPath(), recording.getDurationMillis()));
                    recordingRequested = true;
                } catch(IllegalAccessError e) {
                    Log.e(TAG, e.getMessage(), e);
                    // track
                    AppUtils.sendEvent(new LabeledText("error", "critical", "append_failed:cannot_access_service"));
                }
            }
        }
    }

    public void stopRecording() {
        // Stop has no effect while unbound. When bound, unbinding waits for the engine's
        // RECORDER_STOPPED event.
        if(!serviceConnector.isBound()) {
            // TRIGGERING STOP ON AN ILLEGAL STATE...RECORDING ALREADY STOPPED
            Log.e(RecordingController.class.getName(), "STOP RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.");

            return;
        }

        try {
            RecordingControl recordingService = serviceConnector.getEngine();
            recordingService.execute(new StopCommand());
        } catch(IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            // track
            AppUtils.sendEvent(new LabeledText("error", "critical", "stop_failed:cannot_access_service"));
        }
    }

    /**
     * Sends a cancel; the engine's aborted event then unbinds the service.
     */
    public void abortRecording() {
        // Cancel is only sent to a bound service; otherwise the call is logged and ignored.
        if(!serviceConnector.isBound()) {
            // TRIGGERING ABORT ON AN ILLEGAL STATE...RECORDING ALREADY STOPPED
            Log.e(RecordingController.class.getName(), "ABORT RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.");

            return;
        }

        try {
            RecordingControl recordingService = serviceConnector.getEngine();
            recordingService.execute(new CancelCommand());
        } catch(IllegalAccessError e) {
            Log.e(TAG, e.getMessage(), e);
            // track
            AppUtils.sendEvent(new LabeledText("error", "critical", "abort_failed:cannot_access_service"));
        }
    }

    /**
     * True only when bound and the engine reports recording; access errors are logged and give
     * false.
     */
    public boolean isRecording() {
        boolean recording = false;
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                recording = recordingService.isRecording();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return recording;
    }

    /**
     * Same pattern as isRecording: false when unbound or when the engine cannot be reached.
     */
    public boolean isPaused() {
        boolean paused = false;
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                paused = recordingService.isPaused();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return paused;
    }

    /**
     * Returns 0 while unbound or on access failure, so callers cannot tell that apart from a real
     * zero.
     */
    public long getStartTime() {
        long startTime = 0;
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                startTime = recordingService.getStartTime();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return startTime;
    }

    /**
     * Elapsed time from the engine, or 0 under the same conditions as getStartTime.
     */
    public long getElapsedTime() {
        long elapsed = 0;
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                elapsed = recordingService.getElapsedTime();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return elapsed;
    }

    /**
     * Empty string while unbound or on access failure, never null from this method itself.
     */
    public String getCurrentFilePath() {
        String path = "";
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                path = recordingService.getOutputPath();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return path;
    }

    /**
     * Level from the engine for meters; 0 when unbound or on access failure.
     */
    public int getMaxAmplitude() {
        int amplitude = 0;
        if(serviceConnector.isBound()) {
            try {
                RecordingControl recordingService = serviceConnector.getEngine();
                amplitude = recordingService.getMaxAmplitude();
            } catch(IllegalAccessError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return amplitude;
    }

    /**
     * Sends an APPWIDGET_UPDATE broadcast to RecordingWidgetProvider listing every widget id it
     * currently has, so all placed widgets redraw.
     */
    private void notifyWidgets() {
        Intent intent = new Intent(AppContext.appContext, RecordingWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(AppContext.appContext)
                .getAppWidgetIds(new ComponentName(AppContext.appContext, RecordingWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        AppContext.appContext.sendBroadcast(intent);
    }

    // RECEIVE AND REGISTER FOR EVENTS
    @Override
    public void onServiceBound() {
        // get instance of recording service
        try {
            // Registers the event callback and the amplitude monitor on the engine. If that fails,
            // an event is sent and the pending request is still replayed.
            RecordingControl recordingControl = serviceConnector.getEngine();
            recordingControl.addListener(callback);

            recordingControl.setLevelListener(AmplitudeMonitor.getInstance());
        } catch(IllegalAccessError ex) {
            Log.e(TAG, ex.getMessage(), ex);
            AppUtils.sendEvent(new LabeledText("error", "high", "cannot_set_callback_on_service"));
        }

        // trigger the intent
        if(triggeredAction == TriggeredAction.TriggeredActionRecord) {
            // The trigger is cleared before replaying, so if startRecording finds the service
            // unbound again, the trigger it sets is not overwritten here.
            triggeredAction = TriggeredAction.TriggeredActionNone;
            startRecording();
        } else if(triggeredAction == TriggeredAction.TriggeredActionAppendRecording) {
            triggeredAction = TriggeredAction.TriggeredActionNone;
            appendRecording(pendingFile);
            // Cleared only after appendRecording has used it, because that call reads the field as
            // its argument.
            pendingFile = null;
        }
    }

    private void bindRecorderService() {
        // a receiver left by an earlier request still waiting for the bind is replaced, not leaked
        if(receiver != null) {
            LocalBroadcastManager.getInstance(AppContext.appContext).unregisterReceiver(receiver);
        }
        // register for callback
        receiver = new ServiceBoundReceiver();
        // The receiver is registered before bind() is called, so a bound broadcast sent right
        // after binding still reaches onServiceBound.
        receiver.setListener(this);

        // register for the local "service bound" broadcast
        LocalBroadcastManager.getInstance(AppContext.appContext)
                .registerReceiver(
                        receiver,
                        new IntentFilter("RECORDER_SERVICE_BOUNDED"));

        // bind recording service
        RecorderServiceManager.getInstance().bind();
    }

    private void unbindRecorderService() {
        // Unregistering and clearing the listener stops a late bound broadcast from replaying a
        // request after the service was released.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(AppContext.appContext).unregisterReceiver(receiver);
            receiver.clearListener();
            receiver = null;
        }

        // The service is unbound even if no receiver was registered, and the recordingRequested
        // flag is reset with it.
        RecorderServiceManager.getInstance().unbind();
        recordingRequested = false;
    }
}
