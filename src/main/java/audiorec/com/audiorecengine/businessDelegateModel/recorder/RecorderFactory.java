/*
 * Turns user settings into a ready recorder. create initialises the settings, builds the config
 * through ConfigFactory, and creates a delegate, whose constructor builds the engine via
 * RecorderDelegateFactory. It then wraps both in the recorder class for the encoding. The engine
 * is chosen from the config's getSource value, while the recorder class is chosen from the
 * settings' encoding. The PCM path casts the config to PcmRecordingConfig and its data to
 * SampleRateConfig, and creates a PcmRecorderDelegate so that pause and resume can append.
 */
package audiorec.com.audiorecengine.businessDelegateModel.recorder;

import audiorec.com.audioreccommons.data.ConfigFactory;
import audiorec.com.audioreccommons.data.PcmRecordingConfig;
import audiorec.com.audioreccommons.data.RecordingConfig;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.errors.IncorrectRecordingData;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audiorecengine.businessDelegateModel.PcmRecorderDelegate;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;

import java.security.InvalidParameterException;

public class RecorderFactory
{
	public static BaseRecorder create(SettingsHolder settings)
			throws IncorrectRecordingData
	{
		// Called first, before the encoding is read and the config is built.
		settings.initialize();
		BaseRecorder recorder;
		switch (settings.getEncodingSetting().getEncoding()) {
		case AAC:
		{
			RecordingConfig config = ConfigFactory.create(settings);

			RecorderDelegate delegate = createDelegate(config.getData(), config.getSource());
			recorder = new AacRecorder(delegate, config);
			break;
		}
		case AMR:
		{
			RecordingConfig config = ConfigFactory.create(settings);

			RecorderDelegate delegate = createDelegate(config.getData(), config.getSource());
			recorder = new AmrRecorder(delegate, config);
			break;
		}
		case PCM:
		{
			PcmRecordingConfig config = (PcmRecordingConfig)ConfigFactory.create(settings);

			PcmRecorderDelegate delegate = createPcmDelegate((SampleRateConfig)config.getData(), config.getSource());
			recorder = new PcmRecorder(delegate, config);
			break;
		}
		// Any other encoding throws InvalidParameterException. An IncorrectRecordingData from
		// engine creation is passed on to the caller.
		default:
			throw new InvalidParameterException(
					"Expected AMR,AAC or PCM type, but got "
							+ settings.getEncodingSetting().getEncoding()
									.getClass().getName());
		}

		return recorder;
	}
	
	/**
	 * Errors from the constructor, including IncorrectRecordingData, reach the caller unchanged.
	 */
	private static RecorderDelegate createDelegate(RecordingData config,
			EncodingSetting encodingSetting) throws IncorrectRecordingData
	{
		return new RecorderDelegate(config, encodingSetting);
	}

	/**
	 * Unlike createDelegate, this prints a NullPointerException and returns null. The PcmRecorder
	 * then holds a null delegate, and its start methods throw NullPointerException. Incorrect
	 * recording data is printed and passed on to the caller.
	 */
	private static PcmRecorderDelegate createPcmDelegate(SampleRateConfig config,
															  EncodingSetting encodingSetting) throws IncorrectRecordingData
	{
		PcmRecorderDelegate delegate = null;

		try {
            delegate = new PcmRecorderDelegate(config, encodingSetting);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IncorrectRecordingData incorrectRecordingData) {
			incorrectRecordingData.printStackTrace();
			throw incorrectRecordingData;
		}

		return delegate;
	}

}
