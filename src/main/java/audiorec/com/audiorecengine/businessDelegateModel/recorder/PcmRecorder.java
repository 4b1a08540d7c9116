/*
 * PCM (WAV) recording that can pause and resume into the same file. Its RecordingClock measures
 * paused time: pause sets the clock running. The next start sees it running, keeps the first start
 * time and path, and PcmRecorderDelegate reopens the clock's path in append mode. After start the
 * clock is stopped, which adds the pause to its elapsed total. stop, cancel and reset clear the
 * clock, so the next start begins a new recording.
 */
package audiorec.com.audiorecengine.businessDelegateModel.recorder;

import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.PcmRecordingConfig;
import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audioreccommons.data.prefs.SampleRateSetting;
import audiorec.com.audiorecengine.businessDelegateModel.PcmRecorderDelegate;
import audiorec.com.audiorecengine.recorder.PCMRecorder;

public class PcmRecorder extends BaseRecorder
{
	/**
	 * Running means paused, and elapsed is the total paused time in milliseconds.
	 */
	private RecordingClock clock;
	
	public PcmRecorder(PcmRecorderDelegate delegate, PcmRecordingConfig recordingData)
	{
		super(delegate, recordingData);
		clock = new RecordingClock(false, "");
	}
	
	@Override
	public boolean start(String outputPath)
	{
		if (this.delegate == null)
		{
			throw new NullPointerException(
					"The delegate passed during the creation of this object was null!");
		}
		else
		{
            // A clock that is not running means a fresh start. When resuming after a pause,
            // startTime and path keep their first values.
            if (!clock.getRunning()) {
				startTime = System.currentTimeMillis();                  
                //TODO - should outputPath and path never be in a status of contradiction?
                clock.setPath(outputPath);
                path = outputPath;
            } 	
            
            boolean status = ((PcmRecorderDelegate)delegate).startWithClock(outputPath, clock);
			notifyCallback(status);
			// Stopping the clock here adds the pause to its elapsed total even when start failed.
			clock.setRunning(false);

			return status;
		}
	}
	
	@Override
	public boolean startAt(String outputPath, long time)
	{
		if (this.delegate == null)
		{
			throw new NullPointerException(
					"The delegate passed during the creation of this object was null!");
		}
		else
		{
			// time is the length already recorded, in ms: with time 30000 the elapsed count starts
			// at 30 s. The new clock discards any earlier paused time.
			startTime = System.currentTimeMillis() - time;
			clock = new RecordingClock(false);
		    clock.setPath(outputPath);
			path = outputPath;
            boolean status = delegate.startAt(outputPath, time);
			notifyCallback(status);

			return status;
		}
	}
	
	@Override
	public void pause()
	{
		super.pause();
		// Runs the clock so the paused interval is measured and the next start appends.
		clock.setRunning(true);
	}
	
	//TODO: The several clock.resets should happen only in one place. see super's implementing method
	@Override
	public boolean stop()
	{
		boolean wasRecording = super.stop();
		clock.reset();


		return wasRecording;
	}
	
	@Override
	public void cancel()
	{	
		super.cancel();
		clock.reset();
	}
	
	@Override
	public void reset()
	{
		super.reset();
		clock.reset();
	}
	
	/**
	 * True from pause until the next start, stop, cancel or reset.
	 */
	public boolean isClockRunning()
	{
		return clock.getRunning();
	}

	/**
	 * Recording time excluding pauses. For example, started at 1000 and paused from 5000 to 8000
	 * (elapsed 3000), at 10000 this gives 10000 - (1000 + 3000) = 6000.
	 */
	public long getElapsedTime()
	{
		//Let's take into account the pause time
		return System.currentTimeMillis() - (getStartTime() + clock.getElapsed());
	}

    public void setLevelListener(LevelListener l)
    {
        ((PCMRecorder)super.delegate.engine).setLevelListener(l);
    }

	@Override
    public String toString()
    {
        SampleRateSetting sampleRate = ((PcmRecordingConfig)this.recordingData).getSampleSettings();
        ChannelConfigSetting channel = this.recordingData.getChannelConfig();

        return describe(sampleRate, channel);
    }

    public static String describe(SampleRateSetting sampleRate, ChannelConfigSetting channel)
    {
        return "WAV - " + sampleRate + " Hz " + "16-bit PCM " + channel;
    }
}
