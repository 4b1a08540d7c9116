/*
 * Channel configuration preference that parses the stored string into an int, decides stereo from
 * it, and gives a stereo or mono label from toString.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import audiorec.com.audioreccommons.R;
import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.util.AppUtils;

public class ChannelConfigSetting extends PreferenceSetting {
    private int channelConfig;

    public ChannelConfigSetting(Context context) {
        super(context, context.getString(R.string.channel_config_key), context.getString(R.string.channel_config_backup_key), context.getString(R.string.channelDefaultValue));
    }

    @Override
    String parseValue(String value) {
        try {
            channelConfig = Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(ChannelConfigSetting.class.getName(), e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "critical", "channelConfigProblem"));
        }
        // Keeps the raw string even when parsing fails, so getValue can then disagree with
        // getIntValue.
        return value;
    }

    public int getIntValue() {
        return channelConfig;
    }

    /**
     * Both the legacy and the input stereo constants count as stereo; any other value, including 0
     * after a failed first parse, is mono.
     */
    public boolean isStereo() {
        boolean ret = false;
        switch (channelConfig) {
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
                ret = true;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        // Only the stereo label comes from resources; mono is a fixed literal.
        return isStereo() ? context.getString(R.string.stereo) : "mono";
    }
}
