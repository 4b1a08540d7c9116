/*
 * A single callback carrying the free-space text for display.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

/**
 * Receives the free space left in the recording directory, formatted as a size.
 */
public interface RemainingSpaceListener {

	void onRemainingSpace(String remaining);

}
