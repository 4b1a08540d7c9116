/*
 * Hosts the recording engine in a bound service and exposes it through RecorderBinder, which
 * in-process clients use to run commands, read timing, path and amplitude, and register listeners.
 * Each client EventListener is wrapped in RecordingCallbackRelay, so every recorder event first
 * updates the service's foreground state and notification and only then reaches the client. A
 * start event moves the service to the foreground, when notifications are enabled, and applies the
 * keep-screen-on preferences for recording. A pause event updates the notification, while stop,
 * abort, release and error events leave the foreground and release the wake lock. Screen-setting
 * broadcasts change the wake lock only while the service is in the foreground.
 */
package audiorec.com.gui.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.Event.EventType;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.PcmRecorder;
import audiorec.com.audiorecengine.commands.Command;
import audiorec.com.audiorecengine.commands.RecordingControl;
import audiorec.com.audiorecengine.recorder.RecorderController;
import audiorec.com.gui.bussinessLogic.control.NotificationHelper;
import audiorec.com.gui.bussinessLogic.control.NotificationHelper.NotificationBuilder;
import audiorec.com.gui.bussinessLogic.control.NotificationHelper.NotificationState;
import audiorec.com.gui.receivers.ScreenSettingsReceiver;
import audiorec.com.gui.util.WakeLockManager;

import com.audioRec.pro.R;

@SuppressLint("Wakelock")
public class RecorderService extends Service implements ScreenSettingsReceiver.ScreenSettingsListener {

    private static final String LOG_TAG = RecorderService.class.getName();
    /**
     * Built in onCreate and set to null in onDestroy. The query methods on the binder fall back to
     * defaults when it is null, while execute, setLevelListener and addListener assume it is set.
     */
    public RecorderController recordingController;
    /**
     * Created on the first bind, and the same instance is returned for later binds.
     */
    private IBinder binder;
    /**
     * Gates the screen-setting handling and decides whether a start event creates the foreground
     * notification or updates it.
     */
    private boolean isForeground;

    private ScreenSettingsReceiver screenSettingsMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(RecorderService.class.getName(), "RECORDING SERVICE STARTED ( onCreate() )");
        initRecorder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(RecorderService.class.getName(), "RECORDING SERVICE STOPPED ( onDestroy() )");
        // The controller is reset before the reference is cleared. Binder calls made after this
        // see null and return their defaults.
        this.recordingController.reset();
        this.recordingController = null;
        WakeLockManager.getInstance().release();
        if (screenSettingsMonitor != null) {
            screenSettingsMonitor.clearListener();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(screenSettingsMonitor);
        }

        // Foreground is stopped only when it was actually started.
        if (isForeground) {
            stopForegroundNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new RecorderBinder();
        }
        return binder;
    }

    /**
     * Initialize the recorder required for the service.
     */
    private void initRecorder() {
        Log.d(getClass().getName(), "Initializing Audio Recorder...");
        // The controller is built once, from the settings SettingsManager returns when the service
        // is created.
        SettingsHolder settings = SettingsManager.getInstance().getSettings();
        recordingController = new RecorderController(settings);
        screenSettingsMonitor = new ScreenSettingsReceiver();
        screenSettingsMonitor.setListener(this);
        // Uses the same local broadcast action as PlayerService.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(screenSettingsMonitor, new IntentFilter("ACTION_SCREEN_SETTINGS_CHANGED"));
    }

    private RecordingCallbackRelay createEventCallback(EventListener callback) {
        return new RecordingCallbackRelay(callback);
    }

    private void showForegroundNotification() {
        String notificationsKey = getString(R.string.show_notifications_key);
        // With notifications off, the service never enters the foreground. The screen settings are
        // then skipped here and ignored by onScreenSettingsChanged.
        boolean notificationsEnabled = Prefs.getInstance().getBoolean(notificationsKey, true);
        if (notificationsEnabled) {
            if (!isForeground) {
                NotificationBuilder builder = new NotificationBuilder(RecorderService.this, NotificationState.RECORDER_STARTED);
                // postNotification uses the same id 1, so later state updates replace this
                // notification instead of adding new ones.
                startForeground(1,
                        builder.build());
                isForeground = true;
            } else {
                // A start event while already in the foreground is shown as a resume.
                postNotification(NotificationState.RECORDER_RESUMED);
            }

            boolean keepScreenOn = false;
            boolean keepScreenDimmed = false;

            String screenOnKey = getString(R.string.keep_screen_on_recording_key);
            String screenDimmedKey = getString(R.string.keep_screen_dimmed_recording_key);

            keepScreenOn = Prefs.getInstance().getBoolean(screenOnKey, false);
            keepScreenDimmed = Prefs.getInstance().getBoolean(screenDimmedKey, false);

            // The recording flags go into the first two parameters. isForeground is already true
            // at this point, so the guard in onScreenSettingsChanged lets them through.
            onScreenSettingsChanged(keepScreenOn, keepScreenDimmed, false, false);
        }
    }

    private void postNotification(NotificationState state) {
        NotificationHelper.getInstance().showNotification(this, 1, state);
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
        isForeground = false;
    }

    /**
     * Recorder Binder - Binder containing methods for controlling recorder settings and recordings.
     */
    public class RecorderBinder extends Binder implements RecordingControl {

        RecorderBinder() {
        }

        @Override
        public void removeListener() {
            Log.d(RecorderService.class.getName(), "Action received by the service -> unregister recorder events callback");
            if (recordingController != null) {
                // Unregistering is done by resetting the controller.
                recordingController.reset();
            }
        }

        @Override
        public void execute(Command action) {
            Log.d(RecorderService.class.getName(), "Action received by the service -> " + action.getClass().getName());
            // Commands go straight to the controller. Their outcome comes back as events through
            // the relay that addListener installed.
            recordingController.execute(action);
        }

        @Override
        public void setLevelListener(LevelListener listener) {
            recordingController.setLevelListener(listener);
        }

        @Override
        public boolean isRecording() {
            // Reports false once the controller is gone, for example after onDestroy.
            return recordingController != null ?
                    recordingController.isRecording() :
                    false;
        }

        @Override
        public boolean isPaused() {
            return recordingController != null ?
                    recordingController.isPaused() :
                    false;
        }

        @Override
        public long getStartTime() {
            // A missing controller or a missing delegate is logged and reported as a high-severity
            // event, and 0 is returned.
            if (recordingController == null) {
                Log.e(LOG_TAG, "getCurrentRecordingStartTime:mRecController_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingStartTime:mRecController_null"));
                return 0;
            }
            if (recordingController.recorderDelegate == null) {
                Log.e(LOG_TAG, "getCurrentRecordingStartTime:client_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingStartTime:client_null"));
                return 0;
            }
            return recordingController.recorderDelegate.getStartTime();

        }

        @Override
        public long getElapsedTime() {
            if (recordingController == null) {
                Log.e(LOG_TAG, "getCurrentRecordingDuration:mRecController_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingDuration:mRecController_null"));
                return 0;
            }
            if (recordingController.recorderDelegate == null) {
                Log.e(LOG_TAG, "getCurrentRecordingDuration:client_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingDuration:client_null"));
                return 0;
            }
            // A PcmRecorder supplies its own elapsed time. Other delegates use wall-clock time
            // minus the start time, so a start of 1000 ms read at 6000 ms gives 5000.
            if (recordingController.recorderDelegate instanceof PcmRecorder) {
                return ((PcmRecorder) recordingController.recorderDelegate).getElapsedTime();
            }
            return System.currentTimeMillis() - getStartTime();
        }

        @Override
        public String getOutputPath() {
            if (recordingController == null) {
                Log.e(LOG_TAG, "getCurrentRecordingPath:mRecController_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingPath:mRecController_null"));
                // Falls back to an empty string instead of null when there is no recording to
                // report.
                return "";
            }
            if (recordingController.recorderDelegate == null) {
                Log.e(LOG_TAG, "getCurrentRecordingPath:client_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getCurrentRecordingPath:client_null"));
                return "";
            }
            return recordingController.recorderDelegate.getPath();
        }

        /**
         * Add listener.
         *
         * @param listener for recorder event callbacks
         */
        @Override
        public void addListener(EventListener listener) {
            Log.d(RecorderService.class.getName(), "Action received by the service -> register recorder events callback");
            // Each call wraps the given listener in a new relay and hands that relay to the
            // controller.
            RecordingCallbackRelay callback = createEventCallback(listener);
            recordingController.setRecorderListener(callback);
        }

        @Override
        public int getMaxAmplitude() {
            // Returns 0 when nothing can be measured, after the same logging and reporting as the
            // other getters.
            if (recordingController == null) {
                Log.e(LOG_TAG, "getMediaRecorderMaxAmplitude:mRecController_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getMediaRecorderMaxAmplitude:mRecController_null"));
                return 0;
            }
            if (recordingController.recorderDelegate == null) {
                Log.e(LOG_TAG, "getMediaRecorderMaxAmplitude:client_null");
                AppUtils.sendEvent(new LabeledText("error", "high",
                        "getMediaRecorderMaxAmplitude:client_null"));
                return 0;
            }
            return recordingController.recorderDelegate.getMaxAmplitude();
        }
    }

    /**
     * Screen Settings Methods
     */

    @Override
    public void onScreenSettingsChanged(boolean keepScreenOn, boolean keepScreenDimmed, boolean screenOnPlay, boolean screenDimmedPlay) {
        // Only the recording flags are read, and only while a recording runs in the foreground. The
        // dimmed flag matters only when screen-on is set.
        if (!isForeground) {
            return;
        }
        if (keepScreenOn) {
            // Screen-on with dimmed selects SCREEN_DIM_WAKE_LOCK, and screen-on alone selects
            // SCREEN_BRIGHT_WAKE_LOCK.
            int level = keepScreenDimmed ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            WakeLockManager.getInstance().acquire(level);
        } else {
            WakeLockManager.getInstance().release();
        }
    }

    /**
     * Recording Callback Relay - Listens for recorder events, updates the foreground notification
     * and forwards the events to the client's listener.
     */
    private class RecordingCallbackRelay implements EventListener {
        /**
         * The client's listener, which receives each event after the service has handled it.
         */
        private EventListener delegate;

        public RecordingCallbackRelay(EventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onEvent(Event event) {
            // Running the service's handling first means the notification and foreground state are
            // already updated when the client reacts.
            handleRecorderEvent(event);
            delegate.onEvent(event);
        }

        private void handleRecorderEvent(Event event) {
            EventType eventType = event.getType();
            if (eventType == EventType.RECORDER_STARTED) {
                // Handled even when the service is already in the foreground, where it turns into
                // a resume notification.
                showForegroundNotification();
            } else if (isForeground && (eventType == EventType.RECORDER_STOPPED || eventType == EventType.RECORDER_ABORTED || eventType == EventType.RECORDER_RELEASED || eventType == EventType.RECORDER_ERROR)) {
                stopForegroundNotification();
                WakeLockManager.getInstance().release();
            } else if (isForeground && eventType == EventType.RECORDER_PAUSED) {
                // Only updates the existing foreground notification, and only while in the
                // foreground.
                postNotification(NotificationState.RECORDER_PAUSED);
            }

        }
    }
}
