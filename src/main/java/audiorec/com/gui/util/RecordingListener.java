/*
 * Callbacks for a recording's start, each amplitude value, its stop and its failure.
 */
package audiorec.com.gui.util;

public interface RecordingListener {

	public void onRecordingStarted();

	public void onAmplitude(double amplitude);

	public void onRecordingStopped();

	public void onRecordingError();

}
