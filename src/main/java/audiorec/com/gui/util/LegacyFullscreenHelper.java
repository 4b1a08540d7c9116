/*
 * Fullscreen for platforms before Honeycomb, done with window flags alone. setup lets the window
 * lay out over the whole screen unless bit 1 is set, and hide sets the fullscreen flag when bit 2
 * is set.
 */
package audiorec.com.gui.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreenHelper extends FullscreenHelper {

	private boolean visible = true;
	
	protected LegacyFullscreenHelper(Activity activity, View view, int flags) {
		super(activity, view, flags);
	}

	@Override
	public void setup() {
		if ((flags & 1) == 0) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public void hide() {
		if ((flags & 2) != 0) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Reported as hidden even when bit 2 is clear and nothing changed on screen.
		listener.onVisibilityChanged(false);
		visible = false;
	}

}
