/*
 * Callback that receives a selected WAV file.
 */
package audiorec.com.gui.playback;

import audiorec.com.gui.bussinessLogic.data.WAVFile;

public interface WavFileListener {

    void onFileSelected(WAVFile waveFile);

}
