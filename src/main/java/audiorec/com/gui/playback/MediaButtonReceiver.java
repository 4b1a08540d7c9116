/*
 * Turns headset and media-button broadcasts into player service messages: unplugging the headset
 * pauses active playback, play/pause and headset-hook keys toggle between pause and start based on
 * the service's reported state, and the stop key sends stop. Both branches reach the service
 * through the shared PlayerServiceConnector singleton, reading state from its bound service and
 * sending numeric messages through the connector.
 */
package audiorec.com.gui.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates.PlaybackState;
import audiorec.com.gui.services.PlayerService;
import audiorec.com.gui.services.PlayerServiceConnector;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Headset plug is a sticky broadcast, so registering the receiver replays the current
            // plug state at once; skipping that replay keeps registration itself from pausing
            // playback.
            if (!isInitialStickyBroadcast()) {
                PlayerServiceConnector connector = PlayerServiceConnector.getInstance();
                PlayerService service = connector.getService();
                // A state extra of 0 means the headset was unplugged; plugging in (non-zero) or a
                // missing extra does nothing.
                if (intent.hasExtra("state") && intent.getIntExtra("state", 0) == 0) {
                    if (service != null && service.getPlaybackInfo() == PlaybackState.STATE_PLAYING) {
                        Log.d(MediaButtonReceiver.class.getName(), "Sending messge to player service -> MSG_PAUSE_PLAYER");
                        connector.sendMessage(10);
                    }
                }
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            System.out.println(event.getKeyCode());
            // One press sends a key-down and a key-up broadcast; only the key-down acts.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            PlayerServiceConnector connector = PlayerServiceConnector.getInstance();
            PlayerService service = connector.getService();
            // Play/pause and headset-hook share one toggle; with no bound service, or in any state
            // other than playing, paused or not started, the press is dropped.
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
                if (service != null) {
                    if (service.getPlaybackInfo() == PlaybackState.STATE_PLAYING) {
                        Log.d(MediaButtonReceiver.class.getName(), "Sending messge to player service -> MSG_PAUSE_PLAYER");
                        connector.sendMessage(10);
                    } else if (service.getPlaybackInfo() == PlaybackState.STATE_PAUSED || service.getPlaybackInfo() == PlaybackState.STATE_NOT_STARTED) {
                        Log.d(MediaButtonReceiver.class.getName(), "Sending messge to player service -> MSG_START_PLAYER");
                        connector.sendMessage(9);
                    }
                }
            } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                Log.d(MediaButtonReceiver.class.getName(), "Sending messge to player service -> MSG_STOP_PLAYER");
                connector.sendMessage(11);
            }
        }
    }
}
