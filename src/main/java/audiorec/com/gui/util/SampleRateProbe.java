/*
 * Finds recorder settings that this device accepts and saves them as backups. profileRecording
 * first tests the stored sample rate, source, channel and format. If they work, a five-second test
 * recording checks that audio data actually arrives and switches to AMR encoding if none does.
 * Otherwise each sample rate from the resource list is tried until one initializes and is saved,
 * and if none does an error event is sent.
 */
package audiorec.com.gui.util;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class SampleRateProbe {

	private Context context;
	
	public static SampleRateProbe create(Context context) {
		return new SampleRateProbe(context);
	}
	
	private SampleRateProbe(Context context) {
		this.context = context;
	}
	
	public void profileRecording() {
		if (tryCurrentSettings()) {
			measureWithTestRecording();
			SettingsManager.getInstance().getSettings().saveBackups();
		} else
			if (tryAllSampleRates())
				SettingsManager.getInstance().getSettings().saveBackups();
			else
				AppUtils.sendEvent(new LabeledText("error", "high", "CouldNotProfile"));
	}
	
	private boolean tryAllSampleRates() {
		int sampleRate, channelConfig, audioFormat, audioSource;
		SettingsHolder settings = SettingsManager.getInstance().getSettings();
		audioSource = settings.getAudioSourceSetting().getIntValue();
		audioFormat = settings.getFixedSetting().getIntValue();
		channelConfig = settings.getChannelSetting().getIntValue();
		
		String[] sampleRateValues = context.getResources().getStringArray(R.array.sampleRateValues);

		// try the listed sample rates from the last one down to the first
		for (int i = sampleRateValues.length - 1; i > -1; i--) {
			sampleRate = parseSampleRate(sampleRateValues[i]);
			// The pause comes before every attempt, so three listed rates that all fail cost about
			// one and a half seconds of waiting.
			sleepMillis(500);
			
			// The first rate that initializes is saved along with all settings and ends the
			// search; source, channel and format stay as stored.
			if (canInitialize(audioSource, sampleRate, channelConfig, audioFormat)) {
				settings.getSampleRateSetting().setValue(String.valueOf(sampleRate));
				settings.saveAll();
				return true;
			}
		}
		return false;
	}

	private boolean tryCurrentSettings() {
		SettingsHolder settings = SettingsManager.getInstance().getSettings();
		// Loads the stored values before they are read; tryAllSampleRates does not initialize and
		// relies on this having run first in profileRecording.
		settings.initialize();
		int sampleRate = settings.getSampleRateSetting().getIntValue();
		int audioSource = settings.getAudioSourceSetting().getIntValue();
		int channelConfig = settings.getChannelSetting().getIntValue();
		int audioFormat = settings.getFixedSetting().getIntValue();
		return canInitialize(audioSource, sampleRate, channelConfig, audioFormat);
	}

	private boolean canInitialize(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		AudioRecord audioRecord = null;
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		
		// ERROR or ERROR_BAD_VALUE means the platform rejects the combination outright, so no
		// recorder is built.
		switch (bufferSizeInBytes) {
		case AudioRecord.ERROR:
		case AudioRecord.ERROR_BAD_VALUE:
			return false;
		default:
			// A recorder can still come out uninitialized, so its state decides the result. It is
			// released at once either way, so the audio input is free for the next attempt.
			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				audioRecord = null;
				return true;
			}
			audioRecord.release();
			audioRecord = null;
			return false;
		}
	}
	
	
	public void measureWithTestRecording() {
		SettingsHolder settings = SettingsManager.getInstance().getSettings();
		int sampleRate = settings.getSampleRateSetting().getIntValue();
		int audioSource = settings.getAudioSourceSetting().getIntValue();
		int channelConfig = settings.getChannelSetting().getIntValue();
		int audioFormat = settings.getFixedSetting().getIntValue();
		
		int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		Log.e("minBufSize", "" + minBufSize);
		// The buffer is exactly the minimum size, and RecordingThread uses the same size for each
		// read.
		AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufSize);
		
		// An uninitialized recorder ends the test with the encoding unchanged and no thread
		// started.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			return; 
		
		final RecordingThread thread = new RecordingThread(audioRecord, minBufSize);
		new Thread(thread).start();
		
		// Five seconds after the start, the main thread checks whether any read delivered data,
		// then stops the reading thread either way.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			// if the test recording delivered no data, switch the encoding to AMR
			@Override
			public void run() {
				if (thread.wasSilent()) {
					EncodingSetting encodingSetting = SettingsManager.getInstance().getSettings().getEncodingSetting();
					encodingSetting.setValue(EncodingSetting.Encoding.AMR.toString());
					encodingSetting.save();
					AppUtils.sendEvent(new LabeledText("error", "normal", "WAVtoAMR"));
				}
				thread.requestStop();
			}
		}, 5000L);

		// The caller waits here until that delayed check has requested the stop, so this method
		// returns only after the check has run.
		while (!thread.stopRequested) {}
		
	}
	
	private int parseSampleRate(String sampleRateText) {
		// A non-numeric entry throws NumberFormatException, which is not caught here.
		return Integer.valueOf(sampleRateText);
	}

	private void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt only cuts this pause short; the probing continues.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads from one recorder on its own thread until requestStop, noting whether any read
	 * returned data, and releases the recorder when it ends.
	 */
	private class RecordingThread implements Runnable {

		private AudioRecord recorder;
		// audio data is delivered here
		private byte[] buffer = null;
		/**
		 * Volatile because it is set on the main thread and polled by both the reading thread and
		 * the waiting caller.
		 */
		private volatile boolean stopRequested;
		private final Object lock = new Object();
		/**
		 * Stays true until a read returns a positive count and never goes back.
		 */
		private boolean silent = true;

		public RecordingThread(AudioRecord recorder, int minBufSize) {
			this.recorder = recorder;
			this.buffer = new byte[minBufSize];
		}

		@Override
		public void run() {
			try {
				// A failed start is only logged. The loop then keeps reading, and reads that
				// return error codes leave silent set.
				recorder.startRecording();
			} catch (IllegalStateException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}

			while (!stopRequested) {
				readAudio();
			}
			recorder.release();
			recorder = null;
			if (silent)
				Log.e(getClass().getName(), "Data empty (probably 0 sec). Recording has failed !");
		}

		// reads one buffer of audio and notes whether any data arrived
		private void readAudio() {
			int bytesToRead = buffer.length;
			int bytesRead = recorder.read(buffer, 0, buffer.length);

			for (; bytesRead != bytesToRead && !stopRequested; bytesToRead -= bytesRead) {

				if (bytesRead > 0)
					silent = false;
			}

			// Zero and negative error codes count as no data.
			if (bytesRead > 0) {
				silent = false;
			}

		}

		public void requestStop() {
			this.stopRequested = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		public boolean wasSilent() {
			return silent;
		}
	}
	
	
}
