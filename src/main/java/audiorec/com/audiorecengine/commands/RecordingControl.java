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
    public boolean isRecording();

    /**
     * Retrieve the paused state of the recording.
     *
     * @return True if the recording is paused.
     */
    public boolean isPaused();

    public void execute(Command action);

    public void removeListener();

    public long getElapsedTime();

    public void setLevelListener(LevelListener levelListener);

    public long getStartTime();

    public int getMaxAmplitude();

    public void addListener(EventListener el);

    public String getOutputPath();
}
