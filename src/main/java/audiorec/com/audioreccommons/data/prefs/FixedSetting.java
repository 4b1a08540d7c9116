package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;

public class FixedSetting extends PreferenceSetting {

    public FixedSetting(Context context) {
        super(context, "", "", "");
    }

    @Override
    String parseValue(String value) {
        // Stored input is ignored. The value is always "2", matching getIntValue.
        return "2";
    }

    public int getIntValue() {
        return 2;
    }
}
