/*
 * Produces frames in the two-byte units writeFile indexes; for example, 3 s at 8000 Hz stereo is
 * 48000 frames.
 */
package audiorec.com.gui.playback.trim.codec;

/**
 * Converts times to the frame unit of CompressedAudioTrimmer: one frame is one 16-bit value of the
 * decoded, interleaved PCM, so a second holds sampleRate * channelCount frames.
 */
public class TimeConverter {

    public static int secondsToFrames(long seconds, int sampleRate, int channelCount) {
        return (int) (seconds * sampleRate * channelCount);
    }
}
