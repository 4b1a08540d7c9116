/*
 * Asks whether to continue a given WAV recording. On OK it hands the recording to the parent
 * fragment when that fragment is a WavFileListener, and Cancel only closes the dialog.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.playback.WavFileListener;

public class ContinueRecordingDialog extends BaseDialog {

    public static ContinueRecordingDialog newInstance(WAVFile wavFile) {
        ContinueRecordingDialog dialog = new ContinueRecordingDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title_key", AppContext.appContext.getString(R.string.continue_recording));
        bundle.putString("message_key", AppContext.appContext.getString(R.string.continue_recording_body, wavFile.getBaseName()));
        // Stored as a Parcelable so it survives recreation. Only the file and selection flag are
        // restored, so the delivered WAVFile has no format values, stream or buffer.
        bundle.putParcelable("recording_key", wavFile);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder = super.createBuilder();
        // Replaces the OK button that BaseDialog.createBuilder added, which only dismissed.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file is delivered only when getParentFragment() is a WavFileListener; otherwise OK just
                // closes the dialog.
                if (getParentFragment() != null && getParentFragment() instanceof WavFileListener) {
                    ((WavFileListener) getParentFragment()).onFileSelected((WAVFile) getArguments().getParcelable("recording_key"));
                }
            }
        });
        // A null listener still closes the dialog, as AlertDialog buttons do.
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        return builder;
    }
}
