/*
 * Sample rate preference parsed into an int for getIntValue.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;
import android.util.Log;

import audiorec.com.audioreccommons.R;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.util.AppUtils;

public class SampleRateSetting extends PreferenceSetting {
    private int sampleRate;

    public SampleRateSetting(Context context) {
        super(context, context.getString(R.string.sample_rate_key), context.getString(R.string.sample_rate_backup_key), context.getString(R.string.sampleRateDefaultValue));
    }

    @Override
    String parseValue(String value) {
        try {
            sampleRate = Integer.parseInt(value);
        } catch (Exception e) {
            // On failure sampleRate keeps its previous value, 0 on first load, while the raw
            // string is still returned and kept and an error event is sent.
            Log.e(getClass().getName(), e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "Abnormal Error", e.getMessage()));
        }
        return value;
    }

    public int getIntValue() {
        return sampleRate;
    }

    /**
     * Only delegates, storing the string without reparsing it.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
    }
}
