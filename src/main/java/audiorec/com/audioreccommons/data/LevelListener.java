/*
 * Callback with a start notice and a method that receives SoundLevels readings.
 */
package audiorec.com.audioreccommons.data;

public interface LevelListener {
    void onStart();

    void onLevels(SoundLevels levels);
}
