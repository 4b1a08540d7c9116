package audiorec.com.gui.bussinessLogic.interfaces;

/**
 * Callback that receives a single path as a string.
 */
public interface PathListener {

	void onPath(String result);

}
