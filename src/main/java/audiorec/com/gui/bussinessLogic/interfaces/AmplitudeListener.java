package audiorec.com.gui.bussinessLogic.interfaces;

/**
 * AmplitudeMonitor implements this; stop, release, destroy and reset all end its poller.
 */
public interface AmplitudeListener {

	void onRecordingStarted();

	void onRecordingStopped();

	void onRecordingPaused();

	void onRelease();

	void onRecordingAborted();

	void onReset();
}
