/*
 * Lets the user pick an input gain in dB with a slider, and stores it as text under the gain
 * preference on OK. Slider progress maps linearly to dB: value = defaultThresholdDb + progress
 * times defaultFactor. progressFor is the inverse, used to place the slider from the stored text.
 * The label follows the slider while the user drags it, and Cancel discards the change.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.settings.GainRange;
import audiorec.com.audioreccommons.settings.Prefs;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class GainDialog extends BaseDialog {

    private TextView gainLabel;
    private SeekBar gainBar;

    public static GainDialog newInstance() {
        return new GainDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GainClickListener listener = new GainClickListener(this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.gain))
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setView(createView())
                .create();
    }

    private View createView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.gain_dialog_layout, null);
        gainBar = (SeekBar) view.findViewById(R.id.seekBar1);
        gainLabel = (TextView) view.findViewById(R.id.fakeView2);
        // Sets enough steps to cover twice the threshold's magnitude. For example, a threshold of
        // -20 with a factor of 0.5 gives a max of 80, and progress 40 is 0.0 dB.
        gainBar.setMax((int) (Math.abs(GainRange.defaultThresholdDb) * 2.0 / GainRange.defaultFactor));
        // The stored text was made by formatGain; "0.0" is used when nothing is saved.
        String gain = Prefs.getInstance().getString(getString(R.string.gain_key), "0.0");
        gainLabel.setText(gain);
        // Parsed with the configuration locale. On failure the error is logged and the slider
        // falls back to 0.0.
        NumberFormat format = NumberFormat.getInstance(getResources().getConfiguration().locale);
        double value = 0.0;
        try {
            value = format.parse(gain).doubleValue();
        } catch (ParseException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        int progress = progressFor(value);
        gainBar.setProgress(progress);
        gainBar.setOnSeekBarChangeListener(new GainSeekListener(this));
        return view;
    }

    /**
     * Formats the gain value that belongs to the given slider progress.
     *
     * @param progress current progress of the slider
     * @return The formatted value of the progress as a string
     */
    private String formatGain(int progress) {
        // Uses DecimalFormat with one decimal in the default locale. With the numbers above,
        // progress 41 gives -20 + 20.5, formatted as "0.5".
        return new DecimalFormat("0.0").format(GainRange.defaultThresholdDb + progress * GainRange.defaultFactor);
    }

    /**
     * Calculates progress for the given value
     *
     * @param value gain value
     * @return progress for the supplied value
     */
    private int progressFor(double value) {
        // The cast truncates toward zero, so an in-range value between two steps lands on the step
        // below it.
        return (int) ((value - GainRange.defaultThresholdDb) / GainRange.defaultFactor);
    }

    private static class GainClickListener implements DialogInterface.OnClickListener {

        WeakReference<GainDialog> dialogRef;
        final GainDialog dialog;

        public GainClickListener(GainDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
            this.dialog = dialogRef.get();
        }

        @Override
        public void onClick(DialogInterface di, int which) {
            di.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Saves only on the positive button. Other buttons just close the dialog,
                    // discarding slider moves.
                    Prefs.getInstance().putString(dialog.getString(R.string.gain_key), dialog.formatGain(dialog.gainBar.getProgress()));
                    break;
            }
        }
    }

    private static class GainSeekListener implements SeekBar.OnSeekBarChangeListener {

        WeakReference<GainDialog> dialogRef;
        final GainDialog dialog;

        public GainSeekListener(GainDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
            this.dialog = dialogRef.get();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores programmatic changes, so the setProgress in createView leaves the label
            // showing the stored text.
            if (fromUser) {
                dialog.gainLabel.setText(dialog.formatGain(progress));
            }
        }
    }
}
