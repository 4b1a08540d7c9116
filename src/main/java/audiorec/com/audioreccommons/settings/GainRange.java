/*
 * Constants only: with a threshold of -20 and a factor of 0.5, the slider spans -20 to +20 dB in
 * 81 positions.
 */
package audiorec.com.audioreccommons.settings;

/**
 * The gain slider's range in dB: from defaultThresholdDb to -defaultThresholdDb in steps of
 * defaultFactor.
 */
public class GainRange {
    public static final double defaultThresholdDb = -20.0;
    public static final double defaultFactor = 0.5;
}
