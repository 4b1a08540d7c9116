/*
 * Wraps one low-level recording engine, chosen by RecorderDelegateFactory from the encoding
 * setting, and drives its lifecycle. start runs prepareOutput, then prepareEngine, then
 * engine.start, and stops at the first step that fails; subclasses override the two prepare steps.
 * The other commands forward to the engine, and most of them throw NullPointerException once
 * release has cleared the engine field.
 */
package audiorec.com.audiorecengine.businessDelegateModel;

import android.content.Context;
import android.util.Log;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.errors.IncorrectRecordingData;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audiorecengine.R;
import audiorec.com.audiorecengine.recorder.BaseRecorder;
import audiorec.com.audiorecengine.recorder.MediaRecorderBase;

import java.io.File;

public class RecorderDelegate
{
	private static final String TAG = RecorderDelegate.class.getName();
	/**
	 * Public so that PcmRecorder.setLevelListener and BaseRecorder.setData can reach the engine
	 * directly. It is null if the factory had no case for the encoding, and after release.
	 */
	public BaseRecorder engine;

	/**
	 * Creates the recording engine that matches the given encoding setting.
	 */
	public RecorderDelegate(RecordingData config,
			EncodingSetting encodingSetting) throws IncorrectRecordingData
	{
		engine = new RecorderDelegateFactory().createEngine(encodingSetting, config);
	}
	
	/**
	 * Returns true only when the output directory is valid, preparation succeeds and the engine is
	 * not in the ERROR state right after start.
	 */
	public boolean start(String outputPath)
	{
	    boolean status = false;
        if (prepareOutput(outputPath)) {
			Log.d(TAG, "PREPARING THE RECORDER...");
			if(!prepareEngine()) {
				Log.d(TAG, "PREPARE HAS FAILED !!!");
				status = false;
			} else {
                Log.d(TAG, "STARTING THE RECORDER...");
				engine.start();

				status = engine.getState() != RecorderState.ERROR;
			}
		} return status;
    }

    /**
     * Checks the parent directory of outputPath. On failure the engine is told through handleError
     * and a RECORDER_ERROR event, the output path is left unchanged and false is returned. A null
     * engine throws NullPointerException.
     */
    protected boolean prepareOutput(String outputPath)
    {
        boolean status = false;
        if(this.engine != null)
        {
            String parentPath = AppUtils.getParentPath(outputPath);
            File path = new File(parentPath);
            if (!RecordingUtils.isValidDirectory(path))
            {
                Context context = AppContext.appContext;
                String errorDescription = context.getString(R.string.could_not_write, path);
                RecordingError msg = new RecordingError(new Exception(), "", errorDescription);
                engine.handleError(msg);

                Event event = new Event(Event.EventType.RECORDER_ERROR);
                engine.dispatchEvent(event);
            }
            else
            {
                engine.setOutputPath(outputPath);
                status = true;
            }
        }
        else throw new NullPointerException();

        return status;
    }

	/**
	 * Exceptions from prepare are logged and reported as a high-severity event instead of being
	 * thrown, so the caller only sees false.
	 */
	protected boolean prepareEngine()
	{

		boolean status = false;
		try
		{		
			status = engine.prepare();
			
		} catch (Exception e)
		{
			Log.e(getClass().getName(), e.getMessage(), e);
			AppUtils.sendEvent(new LabeledText("error",
					"high", "prepareRecorderError:" + e.getMessage()));
		}

		return status;
	}

	/**
	 * Only an engine in the RECORDING state is stopped; any other state returns false without
	 * touching the engine.
	 */
	public boolean stop()
	{
		boolean success=false;
		if(engine != null)
		{
			if(engine.getState() == RecorderState.RECORDING)
			{
				engine.stop();
				success=true;
			}

		} else throw new NullPointerException();

		return success;
	}
	
	public void pause()
	{
		if(engine != null)
		{
			engine.pause();
		} else throw new NullPointerException();
	}
	
	public void cancel()
	{
		if(engine != null)
		{
			engine.abort();
		} else throw new NullPointerException();
	}
	
	/**
	 * Releases the engine but keeps the reference, unlike release, so BaseRecorder.setData can
	 * apply new settings to the same engine afterwards.
	 */
	public void reset()
	{
		if(engine != null)
		{
			engine.release();
		} else throw new NullPointerException();
	}
	
	/**
	 * The base delegate has no timed start and always returns false; PcmRecorderDelegate overrides
	 * it.
	 */
	public boolean startAt(String outputPath, long time)
	{
		return false;
	}
	
	/**
	 * Only engines extending MediaRecorderBase report a level, taken from their underlying
	 * recorder; other engines give 0.
	 */
	public int getMaxAmplitude()
	{
		int amplitude = 0;
		if(engine != null)
		{
			if(engine instanceof MediaRecorderBase)
				amplitude = ((MediaRecorderBase) engine).getRecorder().getMaxAmplitude();
		}
		else throw new NullPointerException();
		return amplitude;
	}

	public RecorderState getState()
	{
		if(engine != null)
		{
			return engine.getState();
		}
		else throw new NullPointerException();
	}

	public void setCallback(EventListener callback)
	{
		engine.addListener(callback);
	}

	/**
	 * After this the engine field is null, and a second call to release does nothing.
	 */
	public void release()
	{
		//do we need to stop the engine if it's running?
		if(engine != null)
		{
			engine.release();
			engine.onReset();
			engine = null;
		}
	}
}
