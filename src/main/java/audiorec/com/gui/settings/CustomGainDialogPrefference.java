/*
 * Shows a dialog with a seek bar for choosing a gain in decibels and stores it as a formatted
 * string in Prefs under the preference key. Each bar step is GainRange.defaultFactor dB, counted
 * up from GainRange.defaultThresholdDb, and formatGain and toProgress convert between steps and
 * dB. The dialog view is rebuilt every time it opens, so the bar starts at the stored value. The
 * value is written only when the positive button is pressed.
 */
package audiorec.com.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import audiorec.com.audioreccommons.settings.GainRange;
import audiorec.com.audioreccommons.settings.Prefs;

import com.audioRec.pro.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class CustomGainDialogPrefference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{

    private View dialogView;
    private SeekBar seekBar;
    private TextView valueView;
    private Context context;

    public CustomGainDialogPrefference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CustomGainDialogPrefference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        initDialogView();
        return dialogView;
    }

    private void initDialogView() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.gain_dialog_layout, null);
        seekBar = (SeekBar)dialogView.findViewById(R.id.seekBar1);
        valueView = (TextView)dialogView.findViewById(R.id.fakeView2);

        // Twice the threshold's magnitude divided by the step size. For example, a -20 dB
        // threshold with 0.5 dB steps gives 80 steps, so progress 0 to 80 covers -20 to +20 dB.
        int numSteps = (int)(2.0 * Math.abs(GainRange.defaultThresholdDb)/GainRange.defaultFactor);
        seekBar.setMax(numSteps);
        String currentGain = Prefs.getInstance().getString(getKey(), "0.0");
        // The label shows the stored string unchanged until the user moves the bar.
        valueView.setText(currentGain);
        // Parses with the device locale, so "1,5" in a comma-decimal locale reads as 1.5. On a
        // parse failure the error is logged and the bar falls back to the position for 0.0 dB.
        NumberFormat nf = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
        double dblValue = 0.0;
        try {
            dblValue = nf.parse(currentGain).doubleValue();
        } catch (ParseException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        int progress = toProgress(dblValue);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                //store progress:
                Prefs.getInstance().putString(getKey(), formatGain(seekBar.getProgress()));
                break;
        }
        super.onClick(dialog, which);
    }

    private String formatGain(int progress) {
        // Progress 0 maps to the threshold. With a -20 dB threshold and 0.5 dB steps, progress 45
        // gives -20 + 22.5 = 2.5, printed as "2.5".
        double gain = GainRange.defaultThresholdDb + progress*GainRange.defaultFactor;
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(gain);
    }

    private int toProgress(double gain) {
        // Inverse of formatGain. The int cast drops the fraction, so a gain between steps lands on
        // the lower one: 2.7 dB gives 22.7 / 0.5 = 45.4, then 45.
        return (int)((gain-GainRange.defaultThresholdDb)/GainRange.defaultFactor);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user update the label, so the setProgress call in initDialogView
        // does not replace the stored text shown there.
        if(fromUser) {
            valueView.setText(formatGain(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // DO NOTHING!!!
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // DO NOTHING!!!
    }
}
