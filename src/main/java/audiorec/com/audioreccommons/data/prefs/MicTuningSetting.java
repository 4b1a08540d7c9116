/*
 * Microphone tuning preference parsed into an int.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;
import android.util.Log;

import audiorec.com.audioreccommons.R;

public class MicTuningSetting extends PreferenceSetting {
    private int tuning;

    public MicTuningSetting(Context context) {
        super(context, context.getString(R.string.mic_tuning_key), context.getString(R.string.mic_tuning_backup_key), context.getString(R.string.micTunningDefaultValue));
    }

    @Override
    String parseValue(String value) {
        try {
            tuning = Integer.parseInt(value);
        } catch (Exception e) {
            // A bad value is only logged; tuning keeps its previous number, 0 on first load, and
            // that number is returned as the kept string.
            Log.e(MicTuningSetting.class.getName(), e.getMessage(), e);
        }
        return tuning + "";
    }

    public int getTuning() {
        return tuning;
    }

}
