/*
 * Specialises the recording delegate for the PCM engine so that a recording can resume into the
 * same file after a pause. A RecordingClock handed in through startWithClock is kept in a field.
 * The inherited start flow then calls the overridden prepareOutput and prepareEngine, which
 * redirect output to the clock's path and prepare the engine in append mode while that clock is
 * running. PcmRecorder sets the clock running on pause, so "running" here means a paused recording
 * is being resumed.
 */
package audiorec.com.audiorecengine.businessDelegateModel;

import android.util.Log;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.errors.IncorrectRecordingData;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.RecordingClock;
import audiorec.com.audiorecengine.recorder.PCMRecorder;

public class PcmRecorderDelegate extends RecorderDelegate
{
	private static final String TAG = PcmRecorderDelegate.class.getName();
	/**
	 * Clock shared with the owning PcmRecorder. It is null until startWithClock is first called,
	 * which makes every append check below false.
	 */
	private RecordingClock clock;


	public PcmRecorderDelegate(SampleRateConfig config,
			EncodingSetting encodingSetting) throws IncorrectRecordingData
	{
		super(config, encodingSetting);
	}

	/**
	 * The clock must be stored before super.start, because start calls prepareOutput and
	 * prepareEngine, which read it.
	 */
	public boolean startWithClock(String outputPath, RecordingClock clock)
	{
		this.clock = clock;
		return super.start(outputPath);
	}

	@Override
	protected boolean prepareOutput(String outputPath)
	{
        boolean status = super.prepareOutput(outputPath);
        // While the clock runs, keep writing to the clock's path
        if(clock != null && clock.getRunning())
            engine.setOutputPath(clock.getPath());
        return status;
    }

    @Override
    public boolean startAt(String outputPath, long startTime)
    {
            boolean status = true;

        if (prepareOutput(outputPath)) {
            Log.d(TAG, "PREPARING THE RECORDER...");

            if(!prepareRecorder(true)) {
                Log.d(TAG, "PREPARE HAS FAILED !!!");
                status = false;
            } else {
                Log.d(TAG, "STARTING THE RECORDER...");
                engine.start();

                status = engine.getState() != RecorderState.ERROR;
            }
        } else status = false;

        return status;
    }

	@Override
	protected boolean prepareEngine()
	{
		return prepareRecorder(clock != null && clock.getRunning());
	}

	protected boolean prepareRecorder(boolean append)
	{
		boolean status = false;
		// The gain is applied after the try block, so it is set whether preparation succeeded,
		// returned false or threw.
		try
		{		
			status = ((PCMRecorder)super.engine).prepare(append);


		} catch (Exception e)
		{
			Log.e(getClass().getName(), e.getMessage(), e);
			AppUtils.sendEvent(new LabeledText("error",
					"high", "prepareRecorderError:" + e.getMessage()));
		}

		((PCMRecorder)engine).setGain(RecordingUtils.getGainFactor(AppContext.appContext));

		return status;
	}
}
