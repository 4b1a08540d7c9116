/*
 * Turns a file-selection broadcast that carries a list index into the matching recording and
 * passes it to the registered FileSelectionListener.
 */
package audiorec.com.gui.receivers;

import android.content.Context;
import android.content.Intent;

import audiorec.com.audioreccommons.receivers.BaseReceiver;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

public class FileSelectionReceiver extends BaseReceiver {


	@Override
	public void onReceive(final Context context, final Intent intent) {
		if("action_file_selection".equals(intent.getAction())) {

			final int fileIndex = intent.getIntExtra("file_index", -1);
			ARRecording selectedFile = null;
			// A missing extra (-1) or an index at or past the list size leaves the selection null,
			// and the listener still receives that null.
			if(fileIndex > -1 && RecordingManager.getInstance().getRecordings().size() > fileIndex) {
                selectedFile = RecordingManager.getInstance().getRecordings().elementAt(fileIndex);
			}

			if(listener != null) {
				((FileSelectionListener)listener).onFileSelected(selectedFile);
			}
		}
	}


	public interface FileSelectionListener extends Listener {
		public void onFileSelected(ARRecording recording);
	}
}
