/*
 * Event always typed RECORDER_STOPPED that records whether the stop came from the user.
 */
package audiorec.com.audioreccommons.data.events;

public class StoppedEvent extends Event {

    private boolean stoppedByUser;

    public StoppedEvent(boolean stoppedByUser) {
        super(EventType.RECORDER_STOPPED);
        this.stoppedByUser = stoppedByUser;
    }
}
