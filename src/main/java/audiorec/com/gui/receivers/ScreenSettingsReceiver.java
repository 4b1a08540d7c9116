/*
 * On a screen-settings change broadcast, reads four keep-screen preferences (on and dimmed, for
 * both recording and playback) and passes them to the registered ScreenSettingsListener in one
 * call.
 */
package audiorec.com.gui.receivers;

import android.content.Context;
import android.content.Intent;

import audiorec.com.audioreccommons.receivers.BaseReceiver;
import audiorec.com.audioreccommons.settings.Prefs;

import com.audioRec.pro.R;

public class ScreenSettingsReceiver extends BaseReceiver{


	@Override
	public void onReceive(Context context, final Intent intent) {
		// The listener is checked first, so no preferences are read when nobody is listening.
		if("ACTION_SCREEN_SETTINGS_CHANGED".equals(intent.getAction()) && listener != null) {
			// The preference keys come from string resources, so the Context is needed; each flag
			// is false when unset.
			final String keepScreenOnRecordingKey = context.getString(R.string.keep_screen_on_recording_key);
			final String keepScreenDimmedRecordingKey = context.getString(R.string.keep_screen_dimmed_recording_key);
			final boolean keepScreenOnWhileRecording = Prefs.getInstance().getBoolean(keepScreenOnRecordingKey, false);
			final boolean keepScreenDimmedWhileRecording = Prefs.getInstance().getBoolean(keepScreenDimmedRecordingKey, false);

			final String keepScreenOnPlayingKey = context.getString(R.string.keep_screen_on_playing_key);
			final String keepScreenDimmedPlayingKey = context.getString(R.string.keep_screen_dimmed_playing_key);
			final boolean keepScreenOnWhilePlaying = Prefs.getInstance().getBoolean(keepScreenOnPlayingKey, false);
			final boolean keepScreenDimmedWhilePlaying = Prefs.getInstance().getBoolean(keepScreenDimmedPlayingKey, false);

			((ScreenSettingsListener)listener).onScreenSettingsChanged(keepScreenOnWhileRecording,
					keepScreenDimmedWhileRecording,
					keepScreenOnWhilePlaying,
					keepScreenDimmedWhilePlaying);
		}
	}


	/**
	 * Argument order matters: recording on, recording dimmed, playing on, playing dimmed, matching
	 * the call in onReceive.
	 */
	public interface ScreenSettingsListener extends Listener {
		public void onScreenSettingsChanged(final boolean screenOnWhileRecording,
				final boolean dimmedWhileRecording,
				final boolean screenOnWhilePlaying,
				final boolean dimmedWhilePlaying);
	}
}
