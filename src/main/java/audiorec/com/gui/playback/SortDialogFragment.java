/*
 * Shows a dialog to choose the recording sort field and order, stored in Prefs under "sort_by_key"
 * and "sort_order_key". Choosing a radio button saves the field at once; the positive and negative
 * buttons save the order, then reload the recordings, close the dialog and broadcast a refresh
 * request within the app.
 */
package audiorec.com.gui.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.BaseDialog;

import com.audioRec.pro.R;

public class SortDialogFragment extends BaseDialog {

    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater is built here because the fragment calls onCreate before onCreateDialog,
        // which uses it.
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = inflater.inflate(R.layout.dialog_sort_recordings, null, false);
        builder.setView(view);
        //default = 2
        switch (Prefs.getInstance().getInt("sort_by_key", 2)) {
            case 1: {
                RadioButton radioButton = (RadioButton) view.findViewById(R.id.name_radioButton);
                radioButton.setChecked(true);
                break;
            }
            case 2: {
                RadioButton radioButton = (RadioButton) view.findViewById(R.id.date_radioButton);
                radioButton.setChecked(true);
                break;
            }
        }

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        // The field is written on each change, so it persists even if the dialog is dismissed
        // without either button.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.name_radioButton:
                        Prefs.getInstance().putInt("sort_by_key", 1);
                        break;
                    case R.id.date_radioButton:
                        Prefs.getInstance().putInt("sort_by_key", 2);
                        break;
                }
            }
        });

        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positive stores order 1 and negative order 2; both then share
                // notifyFilesChanged.
                Prefs.getInstance().putInt("sort_order_key", 1);
                notifyFilesChanged();
            }
        });

        view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getInstance().putInt("sort_order_key", 2);
                notifyFilesChanged();
            }
        });

        return builder.create();
    }

    private void notifyFilesChanged() {
        // Recordings are reloaded before the broadcast is sent, so a receiver that refreshes on
        // ACTION_FILES_NEED_REFRESH is notified only after the reload call has returned;
        // LocalBroadcastManager delivers only within this app's process.
        RecordingManager.getInstance().reloadRecordings();
        dismiss();
        Intent localFilesChangeIntent = new Intent("ACTION_FILES_NEED_REFRESH");
        LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(localFilesChangeIntent);
    }
}
