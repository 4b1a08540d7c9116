/*
 * Callbacks for each recorder lifecycle change: start, stop, pause, release, abort and reset.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

/**
 * Recorder lifecycle events, which RecordingController relays on the UI thread.
 */
public interface RecordingStateListener {

	void onRecordingStarted();

	void onRecordingStopped();

	void onRecordingPaused();

	void onRelease();

	void onRecordingAborted();

	void onReset();
}
