/*
 * Confirms deletion of the given recordings and, on OK, passes them to
 * RecordingManager.removeRecordings. The array lives in a field rather than in the arguments. It
 * survives recreation only through onSaveInstanceState and the restore at the top of
 * onCreateDialog. When the count matches the manager's list, a short "delete all" text is shown;
 * otherwise each file name is listed in red.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import java.util.Arrays;

public class DeleteRecordingsDialog extends BaseDialog {

    private ARRecording[] recordings;

    public static DeleteRecordingsDialog newInstance(ARRecording... recordings) {
        DeleteRecordingsDialog dialog = new DeleteRecordingsDialog();
        // With no arguments this is an empty array, not null.
        dialog.recordings = recordings;
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Parcelable[] parcels = savedInstanceState.getParcelableArray("recordings_to_delete");
            if (parcels != null) {
                // a restored array may come back typed as Parcelable[], so copy it element by element
                recordings = Arrays.copyOf(parcels, parcels.length, ARRecording[].class);
            }
        }

        DeleteConfirmListener listener = new DeleteConfirmListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener);

        // Compares counts only: three recordings chosen out of a list of three count as all,
        // whichever they are.
        boolean allSelected = recordings.length == RecordingManager.getInstance().getRecordings().size();

        if (allSelected) {
            builder.setTitle(getString(R.string.delete_all_recordings_title));
            builder.setMessage(getString(R.string.delete_recording_confirmation));
        } else {
            TextView view = new TextView(getContext());
            // Uses 25 dp on the sides and 15 dp on top, converted to pixels for this screen.
            int sidePadding = (int) AppUtils.dpToPx(25f, getContext());
            int topPadding = (int) AppUtils.dpToPx(15f, getContext());
            view.setPadding(sidePadding, topPadding, sidePadding, 0);
            builder.setTitle(getString(R.string.delete_recordings));

            String message = getString(R.string.delete_recording_confirmation) + "<br/>";
            for (int i = 0; i < recordings.length; i++) {
                // htmlEncode keeps a name containing < or & from being read as markup.
                message += "<font color=red>" + TextUtils.htmlEncode(recordings[i].getFileName()) + "</font><br/>";
            }
            view.setText(Html.fromHtml(message));
            builder.setView(view);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each element is written through its ARRecording.writeToParcel and rebuilt through its
        // subclass's CREATOR.
        outState.putParcelableArray("recordings_to_delete", recordings);
        super.onSaveInstanceState(outState);
    }

    private class DeleteConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    RecordingManager.getInstance().removeRecordings(recordings);
                    break;
                default:
                    break;
            }
            // Runs for both buttons, after any removal.
            dialog.dismiss();
        }
    }
}
