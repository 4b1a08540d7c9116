/*
 * Chooses and drives a fullscreen strategy for an activity's view. create picks the variant by
 * platform level, callers then call setup once before hide, and subclasses read flags as bits (1,
 * 2, 4) and report visibility changes through listener.
 */
package audiorec.com.gui.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullscreenHelper {
	protected Activity activity;
	protected View view;
	/**
	 * Starts as a listener that does nothing, so subclasses can call it without a null check.
	 */
	protected VisibilityListener listener = noOpListener;
	protected int flags; 

	protected FullscreenHelper(Activity activity, View view, int flags) {
		this.activity = activity;
		this.view = view;
		this.flags = flags;
	}

	public static FullscreenHelper create(Activity activity, View view, int flags) {
		FullscreenHelper helper;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			helper = new LegacyFullscreenHelper(activity, view, flags);
		else
			helper = new HoneycombFullscreenHelper(activity, view, flags);

		return helper;
	}

	public abstract void setup();

	public abstract void hide();

	public interface VisibilityListener {
		public void onVisibilityChanged(boolean visible);
	}

	private static VisibilityListener noOpListener = new VisibilityListener() {
		@Override
		public void onVisibilityChanged(boolean visible) {
		}
	};
}
