/*
 * Lets the user type a new base name for a recording. Empty names and names whose path already
 * exists in the directory are rejected, and the dialog stays open for them. Otherwise
 * RecordingRenamer renames the file and a toast reports the result. The recording is parceled
 * across recreation, and every dismissal asks CloudServiceManager to upload it when a cloud
 * service is connected.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.gui.bussinessLogic.cloud.CloudServiceManager;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.util.RecordingRenamer;

import com.audioRec.pro.R;

public class RenameDialog extends BaseDialog {

    private ARRecording recording;

    /**
     * Both views are bound in onCreateDialog and read later by the positive button's click
     * handler.
     */
    private EditText renameEditText;
    private TextView errorText;

    private LayoutInflater inflater;

    public static RenameDialog newInstance(ARRecording recording) {
        RenameDialog dialog = new RenameDialog();
        // Kept only in a field. It is written to outState in onSaveInstanceState() and read back in onCreateDialog() after
        // recreation.
        dialog.recording = recording;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so onCreateDialog() can inflate the layout.
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the field is empty, so the recording is taken from the bundle saved in
        // onSaveInstanceState().
        if (savedInstanceState != null) {
            recording = (ARRecording) savedInstanceState.getParcelable("file_to_be_renamed");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Inflated without a parent; the AlertDialog takes the view through setView.
        View view = inflater.inflate(R.layout.dialog_rename, null, false);
        builder.setView(view);

        // These buttons belong to the layout, not to the AlertDialog, so a click does not dismiss
        // on its own. This lets the positive handler return early and keep the dialog open.
        Button negativeBtn = (Button) view.findViewById(R.id.negative_button);
        Button positiveBtn = (Button) view.findViewById(R.id.positive_button);
        renameEditText = (EditText) view.findViewById(R.id.rename_editText);
        errorText = (TextView) view.findViewById(R.id.error_textView);

        if (recording != null) {
            // Prefills the field with the current base name so the user edits it instead of
            // retyping it.
            renameEditText.setText(recording.getBaseName());
        }

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameDialog.this.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = renameEditText.getText().toString();
                // An empty name returns without an error message, and the dialog stays open.
                if (TextUtils.isEmpty(newName)) {
                    return;
                }
                String newFileName = PathsFactory.getInstance().getPathInDir(newName, recording.getExtension());
                // On a name collision the error text names the clash and the handler returns, so
                // the user can try another name.
                if (PathsFactory.getInstance().fileExists(newFileName)) {
                    errorText.setText(RenameDialog.this.getString(R.string.rename_same_name, newName));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                // Hides an error left from an earlier attempt. INVISIBLE keeps its space, so the
                // layout does not jump.
                errorText.setVisibility(View.INVISIBLE);
                RecordingRenamer renamer = new RecordingRenamer(recording, newName);
                boolean renameSucceed = renamer.rename();

                if (renameSucceed) {
                    Toast.makeText(getActivity().getApplicationContext(), RenameDialog.this.getString(R.string.rename_succeeded), Toast.LENGTH_SHORT).show();
                } else {
                    // A failure gets the longer toast duration.
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                }

                // Dismisses on both success and failure, which triggers the upload check in
                // onDismiss.
                RenameDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Must use the same key that onCreateDialog reads back.
        outState.putParcelable("file_to_be_renamed", recording);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close, including Cancel and a failed rename, so an upload is requested
        // whenever a service is connected.
        if (CloudServiceManager.getInstance().hasConnectedService()) {
            CloudServiceManager.getInstance().uploadRecording(recording);
        }
    }
}
