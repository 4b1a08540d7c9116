/*
 * Playback states; deleting a recording stops playback only when it is playing or paused.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

public interface PlaybackStates {

    public static enum PlaybackState {
        STATE_ERROR,
        STATE_NOT_STARTED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_STOPPED,
        State,
        STATE_PREPARED;
    }

}
