/*
 * Lists the six states a recorder can report: INITIALIZING, READY, RECORDING, ERROR, STOPPED and
 * NONE.
 */
package audiorec.com.audioreccommons.data;

public enum RecorderState {
    INITIALIZING,
    READY,
    RECORDING,
    ERROR,
    STOPPED,
    NONE,
}
