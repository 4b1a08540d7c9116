package audiorec.com.audiorecengine.recorder2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import audiorec.com.audioreccommons.data.SampleRateConfig;

public class BufferSizeUtils {

    public static int getBufferSize(SampleRateConfig src) {
        int bufferSize;
        try {
            bufferSize = 2 * getMinBufferSize(src);
        } catch (Exception e) {
            try {
                bufferSize = getMinBufferSize(new RecordConfigFactory().buildConfig());
            } catch (Exception e2) {
                bufferSize = -1;
                Log.e("PCMRecorder", e2.getMessage(), e2);
            }
        }
        return bufferSize;
    }

    public static int getMinBufferSize(SampleRateConfig src) {
        return AudioRecord.getMinBufferSize(src.getSampleRate(),
                src.getChannelConfig(),
                AudioFormat.ENCODING_PCM_16BIT);
    }

    public static boolean isValidBufferSize(int bufferSize) {
        return !(AudioRecord.ERROR_BAD_VALUE == bufferSize || AudioRecord.ERROR == bufferSize || bufferSize <= 0);
    }
}
