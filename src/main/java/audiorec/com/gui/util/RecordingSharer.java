/*
 * Opens the system share chooser for audio. It sends the one recording it was given or, when none
 * was given, every recording the manager marks as selected.
 */
package audiorec.com.gui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.audioRec.pro.R;

import java.util.ArrayList;

public class RecordingSharer {

	private Context context;
	private ARRecording recording;
	
	public RecordingSharer(Context context, ARRecording recording) {
		this.context = context;
		this.recording = recording;
	}
	
	public void share() {
		Intent intent = new Intent();
		// The multiple-send action is used even for a single recording, so both cases build the
		// same list extra.
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uriList = new ArrayList<Uri>();

        if(recording == null) {
            // With nothing selected the list stays empty and the chooser still opens.
            for (ARRecording rec : RecordingManager.getInstance().getRecordings()) {
                if (rec.isSelected()) {
                    uriList.add(rec.getUri());
                }
            }
        } else {
            uriList.add(recording.getUri());
        }
        
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.setType("audio/*");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
	}
	
	
}
