/*
 * Adds a Cancel button to the confirm dialog whose listener only dismisses. The factory first
 * writes the static dialog id shared with ConfirmDialog and the static cancel label, so each
 * instance sees whatever the latest factory call set.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import audiorec.com.audioreccommons.settings.AppContext;

public class CancelConfirmDialog extends ConfirmDialog {

    private static String cancelText;

    /**
     * Resolves the label through AppContext because the new fragment is not attached yet and
     * cannot call getString itself.
     */
    public static CancelConfirmDialog newCancelInstance(DialogIdentifier.DialogId id) {
        ConfirmDialog.dialogId = id;
        cancelText = AppContext.appContext.getString(android.R.string.cancel);
        return new CancelConfirmDialog();
    }

    @Override
    protected AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder = super.createBuilder();
        // This listener does not go through ConfirmDialog's callback to the target fragment.
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder;
    }

}
