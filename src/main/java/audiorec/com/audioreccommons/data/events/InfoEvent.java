package audiorec.com.audioreccommons.data.events;

/**
 * Always typed INFO, with a message and the Toast duration to show it for.
 */
public class InfoEvent extends Event {

    private String message;
    private int duration;

    public InfoEvent(String message, int duration) {
        super(EventType.INFO);
        this.message = message;
        this.duration = duration;
    }

    public String getMessage() {
        return message;
    }

    public int getDuration() {
        return duration;
    }
}
