/*
 * Shows an error title with an optional message, a Cancel button, and a Report button that starts
 * SendLogTask with the hosting activity.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.audioRec.pro.R;

import audiorec.com.gui.util.SendLogTask;

public class ErrorDialog extends BaseDialog {

    /**
     * Static, so every ErrorDialog shows the text of the latest newInstance call. It is not kept
     * in the instance state.
     */
    private static String message;

    public static ErrorDialog newInstance(String msg) {
        message = msg;
        return new ErrorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        // A null or empty message leaves only the title.
        if (message != null && !"".equals(message)) {
            builder.setMessage(message);
        }
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses first, then runs the task with the text "problem report".
                new SendLogTask("problem report", ErrorDialog.this.getActivity()).execute();
            }
        });
        return builder.create();
    }
}
