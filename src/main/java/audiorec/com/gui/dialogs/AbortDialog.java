/*
 * Asks whether to abort the current recording, with a "don't ask again" checkbox bound to the
 * show_confirmation_dialog_abort_key preference, stored inverted. Yes calls
 * RecordingController.abortRecording, and No only closes the dialog. Both listeners are built when
 * the dialog object is constructed, and each keeps the dialog in a field to read resource strings.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.RecordingController;

import java.lang.ref.WeakReference;

public class AbortDialog extends BaseDialog {

    private DialogInterface.OnClickListener clickListener = new AbortClickListener(this);
    private CompoundButton.OnCheckedChangeListener checkListener = new AbortCheckListener(this);

    /**
     * Title and message go into the arguments Bundle, so BaseDialog reads them back after
     * recreation. AppContext.appContext must already be set.
     */
    public static AbortDialog newInstance() {
        AbortDialog dialog = new AbortDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title_key", AppContext.appContext.getResources().getString(R.string.warning));
        bundle.putString("message_key", AppContext.appContext.getResources().getString(R.string.abort_recording_dialog));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder = super.createBuilder();
        CheckBox checkBox = new CheckBox(this.getActivity());
        checkBox.setText(getString(R.string.dont_ask_again));
        // The listener is attached before setChecked, so an initial setChecked(true) also fires it
        // and writes the same value back.
        checkBox.setOnCheckedChangeListener(checkListener);
        // Checked means the preference is false. With the default true, the box starts unchecked.
        checkBox.setChecked(!Prefs.getInstance()
                .getBoolean(getString(R.string.show_confirmation_dialog_abort_key), true));
        builder.setView(checkBox);
        builder.setPositiveButton(getString(android.R.string.yes), clickListener);
        builder.setNegativeButton(getString(android.R.string.no), clickListener);
        return builder;
    }

    private static class AbortClickListener implements DialogInterface.OnClickListener {

        final AbortDialog abortDialog;
        WeakReference<AbortDialog> abortDialogRef;

        public AbortClickListener(AbortDialog abortDialog) {
            abortDialogRef = new WeakReference<>(abortDialog);
            this.abortDialog = abortDialogRef.get();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses before acting. Any button other than positive only closes the dialog.
            dialog.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    RecordingController.getInstance().abortRecording();
                    break;
                default:
                    break;
            }
        }
    }

    private static class AbortCheckListener implements CompoundButton.OnCheckedChangeListener {

        final AbortDialog abortDialog;
        WeakReference<AbortDialog> abortDialogRef;

        public AbortCheckListener(AbortDialog abortDialog) {
            abortDialogRef = new WeakReference<>(abortDialog);
            this.abortDialog = abortDialogRef.get();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box stores false, which is read as "don't show". getString needs the
            // dialog to be attached to an activity.
            Prefs.getInstance().putBoolean(
                    abortDialog.getString(R.string.show_confirmation_dialog_abort_key), !isChecked);
        }
    }


}
