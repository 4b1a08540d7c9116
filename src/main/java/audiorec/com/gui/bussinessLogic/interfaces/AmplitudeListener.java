package audiorec.com.gui.bussinessLogic.interfaces;

/**
 * AmplitudeMonitor implements this; stop, release, destroy and reset all end its poller.
 */
public interface AmplitudeListener {

	void onStart();

	void onStop();

	void onPause();

	void onRelease();

	void onDestroy();

	void onReset();
}
