/*
 * Encoding preference that maps the stored string onto the Encoding enum.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;

import audiorec.com.audioreccommons.R;

public class EncodingSetting extends PreferenceSetting {
    private Encoding encoding;

    public EncodingSetting(Context context) {
        super(context, context.getString(R.string.quality_key), context.getString(R.string.quality_backup_key), context.getString(R.string.encodingDefaultValue));
    }

    public Encoding getEncoding() {
        return encoding;
    }

    @Override
    String parseValue(String value) {
        // Matches exact, case-sensitive enum names such as "PCM"; any other string leaves encoding
        // unchanged, null on first load, while the raw string is still returned and kept.
        if ((Encoding.PCM + "").equals(value)) {
            encoding = Encoding.PCM;
        } else if ((Encoding.AMR + "").equals(value)) {
            encoding = Encoding.AMR;
        } else if ((Encoding.AAC + "").equals(value)) {
            encoding = Encoding.AAC;
        }
        return value;
    }

    public enum Encoding {
        PCM, AAC, AMR
    }

}
