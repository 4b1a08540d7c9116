/*
 * Runs audio playback in a bound Android service that clients drive with integer-coded Messages,
 * which are passed through the binder to a Handler on the service. Request codes 9 to 15 start,
 * pause, stop, release, advance or loop the PlaybackController. Event codes 3 to 8 are fanned out
 * to every registered client Messenger, and a client whose Messenger fails to receive is dropped.
 * Start and resume events move the service to the foreground, when notifications are enabled, and
 * apply the wake-lock preferences for playback. Pause, stop and release requests, track completion
 * and client unregistration take it out of the foreground, and onDestroy undoes the receivers and
 * media-button registration made in onCreate.
 */
package audiorec.com.gui.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.NotificationHelper.NotificationBuilder;
import audiorec.com.gui.bussinessLogic.control.NotificationHelper.NotificationState;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates.PlaybackState;
import audiorec.com.gui.playback.MediaButtonReceiver;
import audiorec.com.gui.playback.PlaybackController;
import audiorec.com.gui.receivers.ScreenSettingsReceiver;
import audiorec.com.gui.util.WakeLockManager;

import com.audioRec.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * PlayerService is a concrete implementation of an android service that is responsible for
 * playback functionality.
 * <p/>
 * Client can access the service through the PlayerServiceConnector class.
 */
public class PlayerService extends Service implements ScreenSettingsReceiver.ScreenSettingsListener {

    /**
     * Set true in initComponents and false in onDestroy.
     */
    private boolean isRunning;
    /**
     * True from each startForeground call until the next stopForegroundService.
     */
    private boolean isForeground;
    /**
     * Reply Messengers of registered clients, in registration order. The list is only changed
     * inside PlayerHandler, so adds, removals and event fan-out all run on the handler's thread.
     */
    private ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Created during construction with the no-argument Handler constructor, so it runs on the
     * looper of the thread that builds the service.
     */
    private PlayerHandler handler = new PlayerHandler(this);
    /**
     * The same binder instance is handed to every client that binds.
     */
    private PlayerBinder binder = new PlayerBinder(this);
    /**
     * One shared instance, because abandonAudioFocus only matches a focus request made with the
     * same listener object.
     */
    private AudioFocusListener audioFocusListener = new AudioFocusListener();
    private ScreenSettingsReceiver screenSettingsMonitor;
    private MediaButtonReceiver headsetReceiver;
    private PlaybackController playbackController;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(PlayerService.class.getName(), "AudioPlayer Service CREATED");
        // Registers the receivers that onDestroy later unregisters, so onDestroy depends on this
        // having run.
        initComponents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the foreground also releases the wake lock before the receivers and the player
        // are torn down.
        stopForegroundService();
        isRunning = false;

        // Pairs with the registerReceiver call in initComponents. Unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(headsetReceiver);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
        WakeLockManager.getInstance().release();
        // A track still loaded when the last client leaves is released with the service.
        playbackController.releaseAsync();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);

        // Detaches the service as listener and stops local delivery of screen-setting changes, so
        // no callback reaches a destroyed service.
        if (screenSettingsMonitor != null) {
            screenSettingsMonitor.clearListener();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(screenSettingsMonitor);
        }
        Log.d(PlayerService.class.getName(), "AudioPlayer Service DESTROYED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cast this to PlayerBinder and call into the service object directly, which works
        // only for binders in the same process.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The system will not recreate the service after killing it. Its lifetime comes from the
        // bindings made by PlayerServiceConnector.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(PlayerService.class.getName(), "onLowMemorry() -> " + PlayerService.class.getName() + " !!!!!!!!!!!!!!");
        // Under memory pressure the notification and wake lock are dropped and the player is
        // released, but the service itself keeps running.
        stopForegroundService();
        playbackController.releaseAsync();
    }

    /**
     * Initialize all required components.
     */
    private void initComponents() {
        isRunning = true;

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        headsetReceiver = new MediaButtonReceiver();
        // Headset plug broadcasts and media button events both go to MediaButtonReceiver, and
        // onDestroy removes both.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));

        // The controller is created once per service instance. The handler cases and getters
        // depend on it being set here.
        playbackController = new PlaybackController();

        screenSettingsMonitor = new ScreenSettingsReceiver();
        screenSettingsMonitor.setListener(this);
        // The action string must match the one used by whoever broadcasts screen-setting changes.
        // RecorderService listens for the same action.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(screenSettingsMonitor, new IntentFilter("ACTION_SCREEN_SETTINGS_CHANGED"));
    }

    /**
     * Sets notification and screen settings.
     */
    private void applyNotificationAndScreenSettings() {
        String notificationsKey = getString(R.string.show_notifications_key);
        // Notifications default to on when the preference was never set.
        boolean notificationsEnabled = Prefs.getInstance().getBoolean(notificationsKey, true);

        if (notificationsEnabled) {
            Log.d(getClass().getName(), "ForegroundSerive Started.");
            Service service = PlayerService.this;
            NotificationBuilder builder = new NotificationBuilder(service, NotificationState.PLAYER_STARTED);
            // Notification id 2 keeps this foreground notification apart from the recorder's id 1,
            // so neither replaces the other.
            startForeground(2,
                    builder.build());
            isForeground = true;
        }

        boolean keepScreenOn = false;
        boolean keepScreenDimmed = false;

        String screenOnKey = getString(R.string.keep_screen_on_playing_key);
        String screenDimmedKey = getString(R.string.keep_screen_dimmed_playing_key);

        keepScreenOn = Prefs.getInstance().getBoolean(screenOnKey, false);
        keepScreenDimmed = Prefs.getInstance().getBoolean(screenDimmedKey, false);

        // The playback flags go into the third and fourth parameters, the only ones this service
        // reads. For example, screen-on true and dimmed true acquire SCREEN_DIM_WAKE_LOCK. Unlike
        // RecorderService, this runs even when notifications are off.
        onScreenSettingsChanged(false, false, keepScreenOn, keepScreenDimmed);
    }

    private void stopForegroundService() {
        Log.d(getClass().getName(), "ForegroundService Stooped.");
        // Passing true also removes the notification.
        stopForeground(true);
        isForeground = false;
        // Any keep-screen-on lock ends along with the foreground state, so pausing or stopping
        // lets the screen turn off.
        WakeLockManager.getInstance().release();
    }

    /**
     * Seek playback to the given position.
     *
     * @param seekTo to position (millis)
     */
    public void seekPlayback(int seekTo) {
        try {
            // A seek goes through only with a player present and a target inside the closed range
            // 0 to duration. With a 30000 ms track, 30000 seeks and 30001 is ignored.
            if (playbackController != null &&
                    playbackController.getMediaPlayer() != null &&
                    seekTo <= playbackController.getMediaPlayer().getDuration() &&
                    seekTo >= 0) {
                playbackController.getMediaPlayer().seekTo(seekTo);
            }
        } catch (Exception e) {
            // Any exception, such as one from calling the player in a state it does not allow, is
            // logged and the seek is dropped.
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Gets the current state of the playback.
     *
     * @return the playback state
     */
    public PlaybackState getPlaybackInfo() {
        // There is no null guard here, so this relies on onCreate having set the controller.
        return playbackController.getState();
    }

    /**
     * Gets duration of the track being played by this service.
     *
     * @return the duration
     */
    public int getDuration() {
        int duration = 0;
        try {
            // Returns 0 when there is no player or the player throws.
            duration = playbackController.getMediaPlayer().getDuration();
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * Gets the current position of the track being played.
     *
     * @return the current position
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            // Like getDuration, falls back to 0 on a missing player or any exception.
            currentPosition = playbackController.getMediaPlayer().getCurrentPosition();
        } catch (Exception e) {
        }
        return currentPosition;
    }

    /**
     * Gets MediaPlayer of the running player service.
     *
     * @return the media player
     */
    public MediaPlayer getMediaPlayer() {
        // May return null, so callers must check it.
        return playbackController == null ? null : playbackController.getMediaPlayer();
    }

    /**
     * Gives in-process clients direct access to the service and a path into its handler.
     */
    static class PlayerBinder extends Binder {
        // hard reference to the service
        WeakReference<PlayerService> serviceRef;
        final PlayerService service;

        public PlayerBinder(PlayerService service) {
            this.serviceRef = new WeakReference<>(service);
            // The constructor argument still holds the service at this point, so get() returns it
            // and the final field is never null.
            this.service = serviceRef.get();
        }

        PlayerService getService() {
            return service;
        }

        void sendToHandler(Message msg) {
            // Only queues the message. The action runs later on the handler's thread, after the
            // caller has returned.
            service.handler.sendMessage(msg);
        }
    }

    /**
     * Screen settings listener methods
     */

    @Override
    @SuppressLint("Wakelock")
    public void onScreenSettingsChanged(boolean keepScreenOn, boolean keepScreenDimmed, boolean screenOnPlaying, boolean screenDimmedPlaying) {
        // Only the playing flags are used, and the dimmed flag matters only when screen-on is set.
        // For example, on=true with dimmed=false acquires SCREEN_BRIGHT_WAKE_LOCK, and on=false
        // releases whatever lock is held.
        if (screenOnPlaying) {
            int level = screenDimmedPlaying ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            WakeLockManager.getInstance().acquire(level);
        } else {
            WakeLockManager.getInstance().release();
        }
    }

    /**
     * Player Handler
     */
    private static class PlayerHandler extends Handler {

        // hard reference to the service
        WeakReference<PlayerService> serviceRef;
        final PlayerService service;

        public PlayerHandler(PlayerService service) {
            this.serviceRef = new WeakReference<>(service);
            this.service = serviceRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 register and unregister clients, 3 to 8 are events relayed to clients,
            // and 9 to 15 are requests to the controller. The connector's handler uses the same
            // numbering for events.
            switch (msg.what) {
                case 1:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_REGISTER_CLIENT (" + msg.what + ")");
                    // Nothing checks for duplicates, so registering the same Messenger twice makes
                    // it receive every event twice.
                    service.clients.add(msg.replyTo);
                    Intent receivedIntent = new Intent("player_service_started");
                    // Tells local listeners in the app that a client is now attached.
                    LocalBroadcastManager.getInstance(service).sendBroadcast(receivedIntent);
                    break;

                case 2:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_UNREGISTER_CLIENT (" + msg.what + ")");
                    // Removes only the first matching entry, and it leaves the foreground even if
                    // other clients remain.
                    service.stopForegroundService();
                    service.clients.remove(msg.replyTo);
                    break;

                case 3:
                    // Foreground and wake-lock settings are applied before clients hear of the
                    // resume.
                    service.applyNotificationAndScreenSettings();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_RESUMED (" + msg.what + ")");
                    // The loop runs backwards so that remove(i) after a RemoteException does not
                    // shift a client that is still unvisited. With three clients and the one at
                    // index 1 failing, index 0 is still reached next.
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 3);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 4:
                    // Handled the same way as code 3, except that code 4 is forwarded to clients.
                    service.applyNotificationAndScreenSettings();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_STARTED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 4);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 5:
                    ((AudioManager) service.getSystemService(AUDIO_SERVICE)).abandonAudioFocus(service.audioFocusListener);
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_PAUSED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 5);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 6:
                    ((AudioManager) service.getSystemService(AUDIO_SERVICE)).abandonAudioFocus(service.audioFocusListener);
                    Log.d(getClass().getName(), "Sending Message - EVENT -> PLAYER_SOPPED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 6);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 7:
                    // When a track completes, the notification and the wake lock are dropped.
                    service.stopForegroundService();
                    Log.d(getClass().getName(), "Sending Message - EVENT -> ON_TRACK_COMPLETED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 7);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 8:
                    // The release event is only relayed. Focus and foreground state are left as
                    // they are.
                    Log.d(getClass().getName(), "Sending Message - EVENT -> ON_PLAYER_RELEASED (" + msg.what + ")");
                    for (int i = service.clients.size() - 1; i >= 0; i--) {
                        Message message = Message.obtain(null, 8);
                        try {
                            service.clients.get(i).send(message);
                        } catch (RemoteException e) {
                            service.clients.remove(i);
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                    break;

                case 9:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_START_PLAYER (" + msg.what + ")");
                    ((AudioManager) service.getSystemService(AUDIO_SERVICE)).requestAudioFocus(service.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    service.playbackController.initialize();
                    break;

                case 10:
                    service.stopForegroundService();
                    // The foreground and the wake lock are dropped before the controller is asked
                    // to pause.
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_PAUSE_PLAYER (" + msg.what + ")");
                    service.playbackController.pausePlayback();
                    break;

                case 11:
                    service.stopForegroundService();
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_STOP_PLAYER (" + msg.what + ")");
                    service.playbackController.stopPlayback();
                    break;

                case 12:
                    service.stopForegroundService();
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_RELEASE_PLAYER (" + msg.what + ")");
                    // This case and the loop cases guard against a missing controller, but the
                    // other request cases do not.
                    if (service.playbackController != null) {
                        service.playbackController.releaseAsync();
                    }
                    break;

                case 13:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_NEXT_TRACK (" + msg.what + ")");
                    ((AudioManager) service.getSystemService(AUDIO_SERVICE)).requestAudioFocus(service.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    // Each track change requests focus again before the player is reset.
                    service.playbackController.resetPlayer();
                    break;

                case 14:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_ENABLE_LOOP (" + msg.what + ")");
                    if (service.playbackController != null) {
                        service.playbackController.setLooping(true);
                    }
                    break;

                case 15:
                    Log.d(PlayerService.class.getName(), "Action received by the PlayerService -> MSG_DISABLE_LOOP (" + msg.what + ")");
                    if (service.playbackController != null) {
                        service.playbackController.setLooping(false);
                    }
                    break;
            }
            // Runs for every code, including unknown ones. The base Handler implementation does
            // nothing.
            super.handleMessage(msg);
        }
    }

    /**
     * Has no reaction to focus changes. The instance matters only as the key that ties
     * requestAudioFocus to abandonAudioFocus.
     */
    private static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public AudioFocusListener() {
            super();
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }
}
