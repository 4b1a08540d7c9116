/*
 * Base event holding one EventType, fixed at construction. Subclasses pass their own type to this
 * constructor.
 */
package audiorec.com.audioreccommons.data.events;

public class Event {

    private EventType type;

    public Event(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Both RECORDER_ERROR and ERROR exist; ErrorEvent uses ERROR.
     */
    public enum EventType {
        RECORDER_STARTED,
        RECORDER_PAUSED,
        RECORDER_STOPPED,
        RECORDER_ABORTED,
        RECORDER_RELEASED,
        RECORDER_ERROR,
        INFO,
        ERROR
    }

}
