package audiorec.com.audioreccommons.data.events;

/**
 * Always typed RECORDER_STARTED. The resumed flag carries whether the start succeeded, for a first
 * start and a resume alike.
 */
public class StartedEvent extends Event {

    private boolean resumed;

    public StartedEvent(boolean resumed) {
        super(EventType.RECORDER_STARTED);
        this.resumed = resumed;
    }

    public boolean isResumed() {
        return resumed;
    }
}
