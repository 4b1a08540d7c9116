package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.audioRec.pro.R;

/**
 * Prompts for a new folder name. The result goes to a listener held in a static field.
 */
public class NewFolderDialog extends BaseDialog {

    /**
     * Static, so it outlives the fragment instance and is shared. Only the most recent newInstance
     * caller is notified, or the target fragment once the dialog is made again after a recreation.
     */
    private static OnDialogActionListener callback;

    private FolderClickListener folderListener = new FolderClickListener();

    public static NewFolderDialog newInstance(OnDialogActionListener callback) {
        NewFolderDialog newFolderDialog = new NewFolderDialog();
        NewFolderDialog.callback = callback;
        return newFolderDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A target fragment is restored with the dialog, so it stays the listener after a
        // recreation, when the static field is unset or holds the destroyed caller.
        if (getTargetFragment() instanceof OnDialogActionListener) {
            callback = (OnDialogActionListener) getTargetFragment();
        }
        EditText folderNameET = new EditText(getActivity());
        folderNameET.setId(233);

        // Both buttons share one listener. The receiver tells them apart by `which`.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.nnew))
                .setView(folderNameET)
                .setPositiveButton(getString(R.string.ok), folderListener)
                .setNegativeButton(getString(android.R.string.cancel), folderListener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch closes the dialog without a click, so the caller is let go here.
        callback = null;
    }

    private static class FolderClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            DialogIdentifier.DialogId dialogId = DialogIdentifier.DialogId.DIALOG_ID_NEW_FOLDER;
            // Null once another open new folder dialog was clicked or cancelled.
            if (callback != null) {
                callback.onDialogAction(dialog, which, dialogId);
            }

            // Cleared after the first click, so each newInstance call yields at most one
            // notification.
            callback = null;
        }
    }
}
