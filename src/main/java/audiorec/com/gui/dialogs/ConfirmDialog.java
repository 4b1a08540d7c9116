package audiorec.com.gui.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

/**
 * Confirmation dialog that passes the clicked button and its dialog id to the fragment returned by
 * getTargetFragment(), if that fragment implements OnDialogActionListener.
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Static, so one id is shared by all instances, and the most recent newInstance or
     * newCancelInstance call sets it.
     */
    protected static DialogIdentifier.DialogId dialogId = DialogIdentifier.DialogId.DIALOG_ID_REGULAR;

    public static ConfirmDialog newInstance(DialogIdentifier.DialogId dialogId) {
        ConfirmDialog.dialogId = dialogId;
        return new ConfirmDialog();
    }

    @Override
    protected DialogInterface.OnClickListener createDismissListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Fragment callbackFragment = getTargetFragment();
                // A fragment that does not implement OnDialogActionListener gets no callback. The
                // dialog is still dismissed.
                if (callbackFragment != null && callbackFragment instanceof OnDialogActionListener) {
                    ((OnDialogActionListener) callbackFragment).onDialogAction(dialog, which, dialogId);
                }
            }
        };
    }
}
