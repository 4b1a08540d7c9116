/*
 * Audio source preference that parses the stored string into an int for getIntValue.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;
import android.util.Log;

import audiorec.com.audioreccommons.R;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.util.AppUtils;

public class AudioSourceSetting extends PreferenceSetting {
    /**
     * Has no initializer, so the value parseValue sets while the superclass constructor runs is
     * kept.
     */
    private int audioSource;

    public AudioSourceSetting(Context context) {
        super(context, context.getString(R.string.audio_source_key), context.getString(R.string.audio_source_backup_key), context.getString(R.string.audioSourceDefaultValue));
    }

    @Override
    String parseValue(String value) {
        try {
            audioSource = Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(AudioSourceSetting.class.getName(), e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "Abnormal Error", e.getMessage()));
        }
        // Returns the parsed int as text, so after bad input the kept string is the previous
        // number, 0 on first load, not the raw input.
        return "" + audioSource;
    }

    public int getIntValue() {
        return audioSource;
    }
}
