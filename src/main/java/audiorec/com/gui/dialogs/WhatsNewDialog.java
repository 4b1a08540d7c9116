package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.audioRec.pro.R;

/**
 * Shows the what's-new layout. Its own button calls a().
 */
public class WhatsNewDialog extends DialogFragment {

    private LayoutInflater inflater;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // Created here so a() can inflate the layout.
        inflater = LayoutInflater.from(j());
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(j());
        View view = inflater.inflate(R.layout.dialog_whats_new, null, false);
        builder.setView(view);

        // The button belongs to the inflated layout, not the AlertDialog builder.
        view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhatsNewDialog.this.a();
            }
        });

        return builder.create();
    }
}
