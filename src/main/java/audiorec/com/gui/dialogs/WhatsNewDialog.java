/*
 * Shows the what's-new layout inside an AlertDialog. The inflater is created in onCreate, which
 * runs before onCreateDialog, so it is ready when the layout is inflated.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.audioRec.pro.R;

/**
 * Shows the what's-new layout. Its own button calls dismiss().
 */
public class WhatsNewDialog extends DialogFragment {

    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so onCreateDialog() can inflate the layout.
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Inflated without a parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.dialog_whats_new, null, false);
        builder.setView(view);

        // The button belongs to the layout rather than the AlertDialog, so it must call dismiss
        // explicitly.
        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhatsNewDialog.this.dismiss();
            }
        });

        return builder.create();
    }
}
