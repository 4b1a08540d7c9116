/*
 * Static helpers that turn settings and files into recording parameters: channel counts, audio
 * source, gain factor, data size and free-space text. Gain and step sizes come from Prefs, so
 * AppContext.appContext must be set first; storage checks go to StorageUtils.
 */
package audiorec.com.audioreccommons.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;

import audiorec.com.audioreccommons.R;
import audiorec.com.audioreccommons.data.prefs.AudioSourceSetting;
import audiorec.com.audioreccommons.data.prefs.MicTuningSetting;
import audiorec.com.audioreccommons.settings.Prefs;

public class RecordingUtils {
    /** Size of the header PCMRecorder writes at the start of a .wav file. */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * The number of channels of a channel config: 2 for stereo, 1 for anything else.
     */
    public static int toChannelCount(int channelConfig) {
        // Both the current and the older stereo constants count as two channels, so mono, unset or
        // unknown values all give 1.
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1;
    }

    /**
     * The channel config for a number of channels: stereo for 2, mono for anything else.
     */
    public static int toChannelConfig(int channels) {
        // Any count other than 2, such as 0 or 6, gives mono.
        return channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * The audio source to record from: a mic tuning other than 0 names the source to use in place
     * of the audio source setting.
     */
    public static int selectAudioSource(AudioSourceSetting audioSource, MicTuningSetting micTuning) {
        return micTuning.getTuning() != 0 ? micTuning.getTuning() : audioSource.getIntValue();
    }

    /**
     * Bytes of audio data in a .wav file (its length less the header), 0 for a missing file.
     */
    public static long getAudioDataSize(File file) {
        // A 1,044-byte file gives 1,000; any file of 44 bytes or fewer gives 0.
        return Math.max(0, file.length() - WAV_HEADER_SIZE);
    }

    /**
     * The amplitude factor of the gain stored in dB under gain_key, e.g. "0.0" gives 1.0 and
     * "20.0" gives 10.0. The text is parsed with the configuration locale, as the gain dialog
     * does; on a parse failure the gain is 0 dB.
     */
    public static double getGainFactor(Context context) {
        String gain = Prefs.getInstance().getString(context.getString(R.string.gain_key), "0.0");
        double db = 0.0;
        try {
            // The configuration locale decides the decimal sign, so "1,5" parses as 1.5 in a
            // locale that uses a comma.
            db = NumberFormat.getInstance(context.getResources().getConfiguration().locale).parse(gain).doubleValue();
        } catch (ParseException e) {
            Log.e(RecordingUtils.class.getName(), e.getMessage(), e);
        }
        // Converts dB to amplitude as 10^(dB/20): -6.0 gives about 0.501.
        return Math.pow(10.0, db / 20.0);
    }

    public static boolean isValidDirectory(File dir) {
        return StorageUtils.isWritableDirectory(dir);
    }

    /**
     * The free space left for recordings at path, formatted as a size ("1.2 GB").
     */
    public static String formatAvailableSpace(Context context, String path) {
        // Formatter picks the units and the number style from the context's locale.
        return Formatter.formatFileSize(context, StorageUtils.getAvailableBytes(context, path));
    }

    /**
     * Whether the device can record 16-bit mono PCM at the sample rate.
     */
    public static boolean isRecordingSupported(int sampleRate) {
        // getMinBufferSize returns a negative error code for an unsupported rate, so only a
        // positive size counts.
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    public static int getRewindStepSeconds() {
        // Gives 5 seconds when the key was never stored; the forward step behaves the same way.
        return Prefs.getInstance().getInt("REWIND_STEP_KEY", 5);
    }

    public static int getForwardStepSeconds() {
        return Prefs.getInstance().getInt("FORWARD_STEP_KEY", 5);
    }
}
