/*
 * Warns about recording to an external SD card. Title and message go into the fragment arguments,
 * which survive recreation. Cancel only dismisses. Change opens ARFileExplorerActivity at the
 * current recording directory through startActivity, so no result comes back to this dialog.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;

import com.audioRec.pro.R;

public class SdCardWarningDialog extends BaseDialog {

    public static SdCardWarningDialog newSdCardWarning() {
        SdCardWarningDialog theDialog = new SdCardWarningDialog();
        Bundle args = new Bundle();
        // Strings come from AppContext because the fragment is not attached during the factory
        // call.
        args.putString("title_key", AppContext.appContext.getString(R.string.warning));
        args.putString("message_key", AppContext.appContext.getString(R.string.ext_sd_card_warning));
        theDialog.setArguments(args);

        return theDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder comes from BaseDialog, and the two buttons are added on top of it.
        AlertDialog.Builder builder = createBuilder();

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent dirPicker = new Intent(SdCardWarningDialog.this.getActivity(), ARFileExplorerActivity.class);
                // Passes false for SET_RESULT_FOR_PARENT, matching the plain startActivity call
                // below that expects no result.
                dirPicker.putExtra("SET_RESULT_FOR_PARENT", false);
                dirPicker.putExtra("StartPathKey", PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
                startActivity(dirPicker);
            }
        });

        return builder.create();
    }
}
