package audiorec.com.audioreccommons.data.events;

/**
 * Always typed RECORDER_STARTED. The flag carries whether the start succeeded, for a first start
 * and a resume alike.
 */
public class StartedEvent extends Event {

    private boolean success;

    public StartedEvent(boolean success) {
        super(EventType.RECORDER_STARTED);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
