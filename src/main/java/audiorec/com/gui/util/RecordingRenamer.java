/*
 * Renames a recording's file within the recordings directory. On success it points the recording
 * at the new file, broadcasts a local file-changed event and asks for a media rescan of the new
 * path.
 */
package audiorec.com.gui.util;

import android.content.Intent;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import java.io.File;

public class RecordingRenamer {

	private ARRecording recording;
	private String newName;

	public RecordingRenamer(ARRecording recording, String newName) {
		this.recording = recording;
		this.newName = newName;
	}

	public boolean rename() {
		// A null recording or name returns false without touching any file.
		if (recording == null || newName == null) {
			return false;
		}

		File oldFile = recording.getFile();
		// The new name keeps the recording's own extension, which PathsFactory joins into the
		// path.
		File newFile = new File(PathsFactory.getInstance().getPathInDir(newName, recording.getExtension()));

		boolean renamed = oldFile.renameTo(newFile);

		// If renameTo fails, the recording, the broadcast and the scan are all left untouched.
		if (renamed) {
			recording.setFile(new File(newFile.getAbsolutePath()));

			Intent intent = new Intent("ACTION_FILE_CHANGED");
			android.support.v4.content.LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
			RecordingManager.getInstance().scanMediaFile(newFile.getAbsolutePath());
		}

		return renamed;
	}

}
