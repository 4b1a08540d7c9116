/*
 * List preference for the recording sample rate that offers only rates the device can record at.
 * At construction it reads the rate values and labels from resources and keeps each pair whose
 * rate RecordingUtils.isRecordingSupported accepts. The kept pairs replace the entries. If the
 * configured default rate is not among them, the first supported rate becomes the default. The
 * summary shows the label of the current value.
 */
package audiorec.com.gui.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.RecordingUtils;

import com.audioRec.pro.R;

import java.util.ArrayList;
import java.util.List;

public class SampleRatePreference extends ListPreference implements Preference.OnPreferenceChangeListener {

    public SampleRatePreference(Context context) {
        super(context);
        populateEntries();
    }

    public SampleRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateEntries();
    }

    private void populateEntries() {
        CharSequence summary = this.getEntry();
        if(summary != null && summary.toString() != null) {
            this.setSummary(summary);
        }

        setOnPreferenceChangeListener(this);

        // filter out sample rates not supported by the device

        String[] values = AppContext.appContext.getResources().getStringArray(R.array.sampleRateValues);
        // sampleRateValues must hold integer strings, since each is passed to Integer.parseInt.
        // sampleRateKeys must be the matching labels in the same order.
        String[] keys = AppContext.appContext.getResources().getStringArray(R.array.sampleRateKeys);

        List<String> newValues = new ArrayList<String>();
        List<String> newKeys = new ArrayList<String>();
        boolean defaultSupported = false;

        for(int i = 0; i < values.length; i++) {
            if(RecordingUtils.isRecordingSupported(Integer.parseInt(values[i]))) {
                newValues.add(values[i]);
                newKeys.add(keys[i]);
                // Compares strings, so the default must be written exactly as in sampleRateValues,
                // e.g. "44100" and not "44100.0".
                if(getContext().getString(R.string.sampleRateDefaultValue).equals(values[i])) {
                    defaultSupported = true;
                }
            }
        }
        this.setEntries(newKeys.toArray(new String[newKeys.size()]));
        this.setEntryValues(newValues.toArray(new String[newValues.size()]));

        // With no supported rate the entry lists are empty and the default is left as configured.
        if(!defaultSupported && newValues.size() > 0) {
            this.setDefaultValue(newValues.get(0));
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(this.getEntry());
        return true;
    }

    @Override
    public CharSequence getSummary() {
        // Returns the current label rather than a stored summary.
        return super.getEntry();
    }
}
