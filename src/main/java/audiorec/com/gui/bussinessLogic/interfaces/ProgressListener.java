/*
 * Six no-argument callbacks, so each call reports only which event happened.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

public interface ProgressListener {

	void onPrepared();

	void onStarted();

	void onPaused();

	void onStopped();

	void onCompleted();
	
	void onError();
	
}
