/*
 * Builds the low-level engine for an encoding setting: AAC yields an Mp4Recorder, AMR an
 * AmrRecorder and PCM a PCMRecorder.
 */
package audiorec.com.audiorecengine.businessDelegateModel;

import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.errors.IncorrectRecordingData;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audiorecengine.recorder.AmrRecorder;
import audiorec.com.audiorecengine.recorder.BaseRecorder;
import audiorec.com.audiorecengine.recorder.Mp4Recorder;
import audiorec.com.audiorecengine.recorder.PCMRecorder;

public class RecorderDelegateFactory
{
	public BaseRecorder createEngine(EncodingSetting settings,
			RecordingData config) throws IncorrectRecordingData
	{
		// If either argument is null, a NullPointerException is thrown.
		if (null != settings && config != null)
		{
			BaseRecorder engine=null;
			switch (settings.getEncoding())
			{
			case AAC:
			{
				engine = new Mp4Recorder(config);
				break;
			}
			case AMR:
			{
				engine = new AmrRecorder(config);
				break;
			}
			case PCM:
			{
				// PCM recording needs sample-rate data, so any other RecordingData is refused with
				// IncorrectRecordingData.
				if (config instanceof SampleRateConfig)
				{
					engine = new PCMRecorder(config);
				}	
				else
				{
					throw new IncorrectRecordingData(
							"Expected PCMRecordingData but apparently it isn't...");
				}
				//Custom Recorder for pcm audio
				break;
			}
			// An encoding with no case leaves engine null and returns it, so the delegate ends up
			// holding a null engine.
			default:
				break;
			}
			return engine;
		}
		else
		{
			throw new NullPointerException();
		}
	}
}
