/*
 * Event typed ERROR that carries the RecordingError it reports.
 */
package audiorec.com.audioreccommons.data.events;

import audiorec.com.audioreccommons.data.errors.RecordingError;

public class ErrorEvent extends Event {

    private RecordingError error;

    public ErrorEvent(RecordingError error) {
        super(EventType.ERROR);
        this.error = error;
    }

    public RecordingError getError() {
        return error;
    }
}
