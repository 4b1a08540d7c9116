/*
 * Hides the system bars with the view's system UI visibility flags. The constructor turns the
 * controller bits into a hide set, a show set and a watch mask. hide applies the hide set, and the
 * listener that setup registers reports hidden while any masked bit is set, then reapplies the
 * show set once they all clear.
 */
package audiorec.com.gui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFullscreenHelper extends LegacyFullscreenHelper {
	private boolean visible = true;

	private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
		// When one of the listened flags is set the UI counts as hidden;
		// otherwise the shown state of the system UI is restored.
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			if ((listenMask & vis) != 0) {
				// Before Jelly Bean the action bar and the window's fullscreen flag do not follow
				// these view flags, so they are switched by hand.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (activity.getActionBar() != null) {
						activity.getActionBar().hide();
					}
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				listener.onVisibilityChanged(false);
				visible = false;

			} else {
				view.setSystemUiVisibility(showFlags);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (activity.getActionBar() != null) {
						activity.getActionBar().show();
					}
					activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				listener.onVisibilityChanged(true);
				visible = true;

			}
		}
	};

	private int showFlags = 0;
	private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private int listenMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	protected HoneycombFullscreenHelper(Activity activity, View view, int controllerFlags) {
		super(activity, view, controllerFlags);
		// Example: flags 2 passes both tests, so hiding adds fullscreen and hide-navigation on top
		// of low profile, and the mask also watches navigation. Flags 4 adds only the navigation
		// flags, and flags 1 leaves low profile alone.
		if ((flags & 2) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hideFlags |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		if ((flags & 6) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hideFlags |= (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			listenMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	@Override
	public void setup() {
		// Replaces the legacy setup, so the window layout flags set there are not applied on this
		// path.
		view.setOnSystemUiVisibilityChangeListener(visibilityListener);
	}

	@Override
	public void hide() {
		view.setSystemUiVisibility(hideFlags);
	}
}
