package audiorec.com.audioreccommons.data.events;

/**
 * Always typed INFO, with a message and an int code chosen by the sender.
 */
public class InfoEvent extends Event {

    private String message;
    private int code;

    public InfoEvent(String message, int code) {
        super(EventType.INFO);
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
