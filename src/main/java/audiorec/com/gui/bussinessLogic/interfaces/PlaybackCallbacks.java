package audiorec.com.gui.bussinessLogic.interfaces;

import audiorec.com.audioreccommons.receivers.BaseReceiver;

/**
 * Extends BaseReceiver.Listener so a receiver can forward start, pause, stop and completion.
 */
public interface PlaybackCallbacks extends BaseReceiver.Listener {

    void onStart2();

    void onPause2();

    void onStop2();

    void onComplete();
}
