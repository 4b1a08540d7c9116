/*
 * Checked exception that carries only a detail message about recording data.
 */
package audiorec.com.audioreccommons.data.errors;

public class IncorrectRecordingData extends Exception {

    public IncorrectRecordingData(String detailMessage) {
        super(detailMessage);
    }
}
