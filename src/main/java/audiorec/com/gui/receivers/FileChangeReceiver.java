/*
 * Relays four file-list broadcast actions to the registered listener as the matching
 * FileChangeListener callbacks, and does nothing when no listener is set.
 */
package audiorec.com.gui.receivers;

import android.content.Context;
import android.content.Intent;

import audiorec.com.audioreccommons.receivers.BaseReceiver;
import audiorec.com.gui.bussinessLogic.interfaces.FileChangeListener;

public class FileChangeReceiver extends BaseReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		// Each file action maps to one FileChangeListener method; the listener must implement
		// FileChangeListener, and unmatched actions do nothing.
		final String action = intent.getAction();
		
		// The actions are tested in separate ifs, but an intent has one action, so at most one
		// callback runs per broadcast.
		if("ACTION_FILE_ADDED".equals(action)) {
			if(listener != null) {
				((FileChangeListener)listener).onFileAdded();
			}
		}
		
		if("ACTION_FILE_CHANGED".equals(action)) {
			if(listener != null) {
				((FileChangeListener)listener).onFileChanged();
			}
		}
		
		if("ACTION_FILES_REMOVED".equals(action)) {
			if(listener != null) {
				((FileChangeListener)listener).onFilesRemoved();
			}
		}
		
		if("ACTION_FILES_NEED_REFRESH".equals(action)) {
			if(listener != null) {
				((FileChangeListener)listener).onFilesNeedRefresh();
			}
		}
	}
}
