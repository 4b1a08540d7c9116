/*
 * Front object that callers use for a recording. It keeps the recording config, the requested
 * output path and the start time, and forwards each command to a RecorderDelegate, which drives
 * the engine. start reports its result to the registered listener as a StartedEvent; without a
 * listener it sends a critical error event instead. The listener must be set through setCallback
 * before start for the start result to reach it.
 */
package audiorec.com.audiorecengine.businessDelegateModel.recorder;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingConfig;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.events.StartedEvent;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;

public class BaseRecorder
{
	protected RecorderDelegate delegate;
	protected RecordingConfig recordingData;
	protected long startTime;
	protected String path;//WARNING: path and outputPath should never contradict each other
	protected EventListener callback;


	public BaseRecorder(RecorderDelegate delegate,
            RecordingConfig recordingData)
    {
        super();
        this.delegate = delegate;
        this.recordingData = recordingData;
    }

	public boolean start(String outputPath)
	{
		// The time is taken before delegate.start, so it marks when start was requested.
		// PcmRecorder measures elapsed time from it.
		startTime = System.currentTimeMillis();
        path = outputPath;
        boolean status = delegate.start(outputPath);
        notifyCallback(status);

        return status;
	}

    protected void notifyCallback(boolean status)
	{
        if(callback != null)
            this.callback.onEvent(new StartedEvent(status));
		else
			AppUtils.sendEvent(new LabeledText("error", "critical", "rec_callback_is_null:start"));
    }
	
	public boolean stop()
    {
        return delegate.stop();
    }
	
	public void pause()
	{
		delegate.pause();
	}
	
	/**
	 * There is no timed start here, so this always returns false; PcmRecorder overrides it.
	 */
	public boolean startAt(String outputPath, long time)
	{
		return false;
	}
	
	public void cancel()
	{
		delegate.cancel();
	}
	
	public void reset()
	{
		delegate.reset();
	}

	public int getMaxAmplitude()
	{
		return delegate.getMaxAmplitude();
	}

	public RecorderState getState()
	{
		return delegate.getState();
	}

    public long getStartTime()
    {
        return startTime;
    }

    public String getPath()
    {
        return path;
    }

	public RecordingConfig getRecordingData()
	{
		return recordingData;
	}

	/**
	 * The delegate's reset releases the engine before the new data is applied to it.
	 */
	public void setData(RecordingData data)
	{
		delegate.reset();
		delegate.engine.setSettings(data);
	}

	public void setCallback(EventListener callback)
	{
		if(callback != null)
		{
			this.callback = callback;
			delegate.setCallback(this.callback);
		}
		else
			throw new NullPointerException("attaching_a_null_callback");
	}

	/**
	 * Afterwards delegate is null, so forwarding methods such as stop or pause throw
	 * NullPointerException; a second release does nothing.
	 */
	public void release()
	{
		if(this.delegate != null)
		{
			this.delegate.release();
			this.delegate = null;
		}
		
		if(recordingData != null)
		{
			recordingData.clear();
			recordingData = null;
		}
	}
}
