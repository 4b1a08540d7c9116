package audiorec.com.audiorecengine.recorder2;

import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audiorecengine.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorderFactory {

    private static final String TAG = AudioRecorderFactory.class.getName();

    public static RecorderResult createRecorder(SampleRateConfig initConfig, int initBufferSize) {
        int newBufferSize = 0;
        AudioRecord audioRecord = createAudioRecord(initConfig, initBufferSize);

        if (!isRecorderReady(audioRecord)) {
            if (audioRecord != null) audioRecord.release();
            RecorderResult res = createBackupRecorder(initBufferSize);
            audioRecord = res.audioRecord;
        }

        if (!isRecorderReady(audioRecord)) {
            RecorderResult res = createSecondBackupRecorder(audioRecord, initBufferSize);
            audioRecord = res.audioRecord;
        }

        if (!isRecorderReady(audioRecord)) {
            try {
                int minBufferSize = BufferSizeUtils.getMinBufferSize(initConfig);
                if (audioRecord != null) audioRecord.release();
                audioRecord = createAudioRecord(initConfig, minBufferSize);
                if (isRecorderReady(audioRecord)) {
                    newBufferSize = minBufferSize;
                    AppUtils.sendEvent(new LabeledText("success", "BufferSize_change_is_working"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isRecorderReady(audioRecord)) {
            // Ok, try all others from the list
            if (audioRecord != null) audioRecord.release();
            RecorderResult res = createFixedRateRecorder();
            audioRecord = res.audioRecord;
            newBufferSize = res.bufferSize;
        }
        if (!isRecorderReady(audioRecord)) {
            AppUtils.sendEvent(new LabeledText("error", "normal", "recording_not_working"));

            if (audioRecord != null) {
                try {
                    audioRecord.release();
                    audioRecord = null;
                } catch (Exception e) {
                    return new RecorderResult(null, -1);
                }
            }
        }

        return new RecorderResult(audioRecord, newBufferSize != 0 ? newBufferSize : initBufferSize);
    }

    private static RecorderResult createBackupRecorder(int bufferSize) {
        SampleRateConfig preDefinedConf = new RecordConfigFactory().buildConfig();
        AudioRecord audioRecord = createAudioRecord(preDefinedConf, bufferSize);

        if (isRecorderReady(audioRecord)) {
            AppUtils.sendEvent(new LabeledText("success", "BackupIsWorking"));
        }
        return new RecorderResult(audioRecord, bufferSize);
    }

    // 3rd try
    private static RecorderResult createSecondBackupRecorder(AudioRecord audioRecord, int bufferSize) {
        if (null != audioRecord) {
            try {
                audioRecord.release();
                audioRecord = null;

                try {
                    SampleRateConfig preDefinedConf = new RecordConfigFactory().buildConfig();
                    audioRecord = createAudioRecord(preDefinedConf, bufferSize);
                } catch (Exception ignore) {
                }
            } catch (Exception ignore) {
            }

            if (isRecorderReady(audioRecord)) {
                AppUtils.sendEvent(new LabeledText("success", "SecondBackupIsWorking"));
            }
        }
        return new RecorderResult(audioRecord, bufferSize);
    }

    private static RecorderResult createFixedRateRecorder() {
        SampleRateConfig config = new RecordConfigFactory().buildConfig();

        RecorderResult res = createMonoRecorder(config);
        if (isRecorderReady(res.audioRecord)) {
            AppUtils.sendEvent(new LabeledText("success", "MonoFix"));
        } else {

            Resources resources = AppContext.appContext.getResources();
            String[] sampleRatesArray = resources.getStringArray(R.array.sampleRateValues);
            for (int index = sampleRatesArray.length - 1; index > -1; index--) {
                config.setSampleRate(Integer.valueOf(sampleRatesArray[index]));
                int minBufferSize = BufferSizeUtils.getBufferSize(config);
                if (minBufferSize >= 0) {
                    AudioRecord audioRecord = createAudioRecord(config, minBufferSize);
                    if (isRecorderReady(audioRecord)) {
                        SettingsManager.getInstance().getSettings()
                                .getChannelSetting().setValue(String.valueOf(config.getChannelConfig()));
                        SettingsManager.getInstance().getSettings()
                                .getSampleRateSetting().setValue(String.valueOf(config.getSampleRate()));
                        SettingsManager.getInstance().getSettings().saveAll();
                        AppUtils.sendEvent(new LabeledText("success", "FixedAudioRecorder"));
                        return new RecorderResult(audioRecord, minBufferSize);
                    }
                    if (audioRecord != null) audioRecord.release();
                }
            }

            return new RecorderResult(null, -1);
        }
        return res;
    }

    private static RecorderResult createMonoRecorder(SampleRateConfig config) {
        config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        int minBufferSize = BufferSizeUtils.getBufferSize(config);

        if (minBufferSize > 0) {
            AudioRecord audioRecord = createAudioRecord(config, minBufferSize);
            if (isRecorderReady(audioRecord)) {
                SettingsManager.getInstance().getSettings()
                        .getChannelSetting().setValue(String.valueOf(config.getChannelConfig()));
                SettingsManager.getInstance().getSettings()
                        .getSampleRateSetting().setValue(String.valueOf(config.getSampleRate()));
                SettingsManager.getInstance().getSettings().saveAll();
                return new RecorderResult(audioRecord, minBufferSize);
            }
            if (audioRecord != null) audioRecord.release();
        }
        return new RecorderResult(null, -1);
    }


    private static AudioRecord createAudioRecord(SampleRateConfig config, int bufferSize) {
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(config.getAudioSource(),
                    config.getSampleRate(),
                    config.getChannelConfig(),
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (IllegalArgumentException e) {
            Log.e("PCMRecorder", e.getMessage(), e);
            audioRecord = null;
        }
        return audioRecord;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !"".equals(value);
    }

    public static boolean isRecorderReady(AudioRecord recorder) {
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public static class RecorderResult {
        public AudioRecord audioRecord;
        public int bufferSize;

        RecorderResult(AudioRecord audioRecord, int bufferSize) {
            this.audioRecord = audioRecord;
            this.bufferSize = bufferSize;
        }
    }

    public static void writeWavHeader(FileOutputStream os, long channels, long longSampleRate, int bitsPerSample) throws IOException {
        byte[] header = new byte[44];

        header[0] = 'R';  // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (0 & 0xff);          // chunk size, left empty
        header[5] = (byte) ((0 >> 8) & 0xff);
        header[6] = (byte) ((0 >> 16) & 0xff);
        header[7] = (byte) ((0 >> 24) & 0xff);
        header[8] = 'W';  // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;  // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;   // format = 1 for PCM
        header[21] = 0;
        header[22] = (byte) channels;     // numChannels
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        long byteRate = bitsPerSample * longSampleRate * channels / 8;
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = (byte) (bitsPerSample * channels / 8);  // block align
        header[33] = 0;
        header[34] = (byte) bitsPerSample;  // bits per sample
        header[35] = 0;
        header[36] = 'd';        //data
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (0 & 0xff);
        header[41] = (byte) ((0 >> 8) & 0xff);
        header[42] = (byte) ((0 >> 16) & 0xff);
        header[43] = (byte) ((0 >> 24) & 0xff);

        AudioRecorderFactory.writeBytes(os, header, header.length);

        try {
            os.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void finalizeWavFile(FileOutputStream os, long recordingLength) {
        try {
            os.getChannel().position(4);
            recordingLength += 36;
            os.write(new byte[]{(byte) (recordingLength & 0xff), (byte) ((recordingLength >> 8) & 0xff), (byte) ((recordingLength >> 16) & 0xff), (byte) ((recordingLength >> 24) & 0xff)});
            os.getChannel().position(40);
            recordingLength -= 36;
            os.write(new byte[]{(byte) (recordingLength & 0xff), (byte) ((recordingLength >> 8) & 0xff), (byte) ((recordingLength >> 16) & 0xff), (byte) ((recordingLength >> 24) & 0xff)});
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "high", "finalizing_audio_data_writer:" + e.getMessage()));
        }
    }

    public static void writeBytes(FileOutputStream os, byte[] data, int length) throws IOException {
        if (length > data.length || length <= 0) {
            length = data.length;
        }
        os.write(data, 0, length);
    }
}
