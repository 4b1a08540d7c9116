/*
 * Checks whether the current recording settings can really open a recorder, and reports a failure
 * through a local error broadcast. verifyRecordingSupport reads the stored encoding and passes it
 * to verifyRecordingSupportWithFormat. That method reads rate, channels, source and format from
 * SettingsManager and picks a probe: PCM builds a short-lived AudioRecord, and any other encoding
 * prepares a MediaRecorder against a temp file. Each probe releases what it opened before it
 * returns. The errorSource of the latest check is kept in a field and sent with any broadcast that
 * check triggers, so one instance should not run overlapping checks.
 */
package audiorec.com.gui.bussinessLogic;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;

import com.audioRec.pro.R;

import java.io.File;

public class RecordingSettingsChecker {


	public static RecordingSettingsChecker create(Context context) {
		return new RecordingSettingsChecker(context);
	}

	private RecordingSettingsChecker(Context context) {
		this.context = context;
	}

	private Context context;
	/**
	 * Set at the start of each check and read only by notifyInvalidSettings; when it is null, the
	 * broadcast carries the string "null".
	 */
	private RecordingError.ErrorSource errorSource;

	public boolean verifyRecordingSupport(final boolean showErrorDialog, final RecordingError.ErrorSource errorSource) {
		final EncodingSetting.Encoding encoding = SettingsManager.getInstance().getSettings().getEncodingSetting().getEncoding();
		return verifyRecordingSupportWithFormat(showErrorDialog, errorSource, encoding);
	}
	
	public boolean verifyRecordingSupportWithFormat(final boolean showErrorDialog, final RecordingError.ErrorSource errorSource, final EncodingSetting.Encoding encoding) {
		this.errorSource = errorSource;
		final SettingsHolder settings = SettingsManager.getInstance().getSettings();
		
		final int rate = settings.getSampleRateSetting().getIntValue();
		final int channels = settings.getChannelSetting().getIntValue();
		final int source = settings.getAudioSourceSetting().getIntValue();
		// The fixed setting is passed to AudioRecord as its audio format; the MediaRecorder probe
		// uses neither this nor the rate.
		final int format = settings.getFixedSetting().getIntValue();

		if(encoding == EncodingSetting.Encoding.PCM) {
			return testPcmRecording(source, rate, channels, format, showErrorDialog);
		}
		else {
			return testMediaRecorder(source, channels);
		}
	}


	private boolean testPcmRecording(int source, int rate, int channels, int format, final boolean showErrorDialog) {
		// getMinBufferSize returns ERROR or ERROR_BAD_VALUE when the rate, channel mask and format
		// combination is unsupported; any other value is a byte count used as the probe's buffer
		// size.
		final int minBufferSize = AudioRecord.getMinBufferSize(rate, channels, format);
		switch(minBufferSize) {
		case AudioRecord.ERROR: {
			if(showErrorDialog) {
				notifyInvalidSettings();
			}

			return false;
		}
		case AudioRecord.ERROR_BAD_VALUE: {
			if(showErrorDialog) {
				notifyInvalidSettings();
			}

			return false;
		}
		default: {
			final AudioRecord recorder = new AudioRecord(source, rate, channels, format, minBufferSize);
			// Construction does not throw for every bad setup, so an uninitialized state is the
			// failure signal; the recorder is released on both branches.
			if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				if(showErrorDialog) {
					notifyInvalidSettings();
				}

				recorder.release();
				return false;
			}
			else {
				recorder.release();
				return true;
			}
		}
		}
	}


	private boolean testMediaRecorder(int source, int channels) {
		// Converts the channel mask to a channel count for setAudioChannels, e.g.
		// CHANNEL_IN_STEREO becomes 2; any other mask is passed on unchanged.
		switch(channels) {
		case AudioFormat.CHANNEL_IN_MONO:
			channels = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			channels = 2;
			break;
		}

		// prepare() needs an output path, so a real file path is used and the file is deleted
		// afterwards.
		final String tempFileName = PathsFactory.getInstance().getRecordingPathForQuality();
		boolean isWorking = true;
		
		// Any exception from setup or prepare marks the settings unusable, and the recorder is
		// released and the temp file deleted on both paths. Unlike the PCM path, the error is
		// always broadcast here.
		MediaRecorder recorder = null;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioChannels(channels);
			recorder.setAudioSource(source);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(tempFileName);
			recorder.prepare();
			recorder.release();
			new File(tempFileName).delete();
		}
		catch(Exception e) {
			android.util.Log.e(getClass().getName(), e.getMessage(), e);
			if(recorder != null) {
				recorder.release();
			}
			new File(tempFileName).delete();
			isWorking = false;
			notifyInvalidSettings();
		}

		return isWorking;
	}


	private void notifyInvalidSettings() {
		final Intent intent = new Intent("AUDIO_REC_ERRORS");
		final Bundle bundle = new Bundle();
		bundle.putString("userMessage", context.getString(R.string.invalid_recording_settings));
		intent.putExtra("ERROR_CODE", 2);
		intent.putExtra("ERROR_CODE_BUNDLE", bundle);
		intent.putExtra("ERROR_SOURCE_SCREEN_KEY", errorSource + "");
		android.support.v4.content.LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
	}
}
