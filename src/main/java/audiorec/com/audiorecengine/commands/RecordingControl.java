package audiorec.com.audiorecengine.commands;

import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.events.EventListener;

/**
 * This interface controls the recording process itself.
 *
 */
public interface RecordingControl {

    /**
     * Retrieve the current state of the recording.
     *
     * @return True if the recording is active.
     */
    public boolean isActive();

    /**
     * Retrieve the ready state of the recording.
     *
     * @return True if the recording is prepared.
     */
    public boolean isPrepared();

    public void setCommand(Command action);

    public void execute();

    public long getElapsedTime();

    public void setSettings(LevelListener levelListener);

    public long getDuration();

    /**
     * Returns an int here, while BaseRecorder.getState returns a RecorderState, so callers must
     * not treat the two as one type.
     */
    public int getState();

    public void addListener(EventListener el);

    public String getOutputPath();
}
