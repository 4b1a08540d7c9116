/*
 * A lazy singleton that the UI calls for playback. It stores the current recording itself, sends
 * commands to the player service by code through PlayerServiceConnector, and reads state directly
 * from the bound service. While the service is unbound, reads fall back to not started, 0 or null,
 * and direct calls such as seekTo do nothing.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.media.MediaPlayer;

import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates.PlaybackState;
import audiorec.com.gui.services.PlayerService;
import audiorec.com.gui.services.PlayerServiceConnector;

/**
 * Facade over PlayerServiceConnector. It holds the recording to play and turns player actions into
 * the player service's message codes: 9 start, 10 pause, 11 stop, 12 release, 13 new track, 14 and
 * 15 loop on and off. State, position and duration are read from the bound service.
 */
public class PlaybackManager {

    private static PlaybackManager instance;

    private ARRecording currentRecording;

    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        // Binds on the first call and again after stopPlayerService; otherwise it does nothing.
        PlayerServiceConnector.getInstance().bindToPlayerService();
        return instance;
    }

    public ARRecording getCurrentRecording() {
        return currentRecording;
    }

    public void setCurrentRecording(ARRecording recording) {
        this.currentRecording = recording;
    }

    public PlaybackState getPlayerState() {
        PlayerService service = PlayerServiceConnector.getInstance().getService();
        // A null service, as before binding, counts as not started.
        return service != null ? service.getPlaybackInfo() : PlaybackState.STATE_NOT_STARTED;
    }

    public boolean isPlaying() {
        return getPlayerState() == PlaybackState.STATE_PLAYING;
    }

    public void stopPlayback() {
        PlayerServiceConnector.getInstance().sendMessage(11);
    }

    public void togglePlayPause() {
        // Only STATE_PLAYING sends pause; every other state, including not started while unbound,
        // sends start.
        PlayerServiceConnector.getInstance().sendMessage(isPlaying() ? 10 : 9);
    }

    /**
     * @param newTrack true plays the current recording from its start, false toggles play/pause.
     */
    public void togglePlayback(boolean newTrack) {
        if (newTrack) {
            PlayerServiceConnector.getInstance().sendMessage(13);
        } else {
            togglePlayPause();
        }
    }

    public void playNext() {
        // The new recording is stored before the new-track message, so anything that reads
        // getCurrentRecording afterwards, such as the player notification text, sees it.
        setCurrentRecording(RecordingManager.getInstance().getNext(currentRecording));
        togglePlayback(true);
    }

    public void playPrevious() {
        setCurrentRecording(RecordingManager.getInstance().getPrevious(currentRecording));
        togglePlayback(true);
    }

    /**
     * Seeks the playing track.
     *
     * @param position the position in millis
     */
    public void seekTo(int position) {
        // Called on the service directly instead of through a message code; without a bound
        // service the seek is dropped.
        PlayerService service = PlayerServiceConnector.getInstance().getService();
        if (service != null) {
            service.seekPlayback(position);
        }
    }

    public void setLooping(boolean loop) {
        PlayerServiceConnector.getInstance().sendMessage(loop ? 14 : 15);
    }

    public MediaPlayer getMediaPlayer() {
        PlayerService service = PlayerServiceConnector.getInstance().getService();
        // Hands out the service's own player, or null when unbound, so callers must check for
        // null.
        return service != null ? service.getMediaPlayer() : null;
    }

    public int getDuration() {
        PlayerService service = PlayerServiceConnector.getInstance().getService();
        return service != null ? service.getDuration() : 0;
    }

    public int getCurrentPosition() {
        PlayerService service = PlayerServiceConnector.getInstance().getService();
        return service != null ? service.getCurrentPosition() : 0;
    }

    /**
     * Releases the player and unbinds from the service.
     */
    public void stopPlayerService() {
        // The release goes out first, while the connection still exists; reversing the two calls
        // would send it after unbinding.
        PlayerServiceConnector.getInstance().sendMessage(12);
        PlayerServiceConnector.getInstance().unbindFromPlayerService();
    }
}
