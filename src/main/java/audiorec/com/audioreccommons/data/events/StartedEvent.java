package audiorec.com.audioreccommons.data.events;

/**
 * Always typed RECORDER_STARTED. The resumed flag is the only thing that separates a resume from a
 * first start.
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
