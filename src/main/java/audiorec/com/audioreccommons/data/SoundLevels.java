/*
 * Holds up to three integer levels and converts each to decibels as 20·log10(level), rounded. The
 * one-argument constructor leaves the secondary and tertiary levels at 0.
 */
package audiorec.com.audioreccommons.data;

public class SoundLevels {

    private int primaryLevel, secondaryLevel, tertiaryLevel;

    public SoundLevels(int primaryLevel) {
        this.primaryLevel = primaryLevel;
    }

    public SoundLevels(int primaryLevel, int secondaryLevel, int tertiaryLevel) {
        this.primaryLevel = primaryLevel;
        this.secondaryLevel = secondaryLevel;
        this.tertiaryLevel = tertiaryLevel;
    }

    public int getPrimaryLevel() {
        return primaryLevel;
    }

    /**
     * For example 1000 gives 60. A level of 0 gives -Infinity, which Math.round turns into
     * Long.MIN_VALUE and the int cast turns into 0. A negative level gives NaN, which rounds to 0.
     */
    public int getPrimaryLevelDb() {
        return (int) Math.round(20 * Math.log10(primaryLevel));
    }

    public int getTertiaryLevel() {
        return tertiaryLevel;
    }

    public int getTertiaryLevelDb() {
        return (int) Math.round(20 * Math.log10(tertiaryLevel));
    }

    public int getSecondaryLevel() {
        return secondaryLevel;
    }

    public int getSecondaryLevelDb() {
        return (int) Math.round(20 * Math.log10(secondaryLevel));
    }
}
