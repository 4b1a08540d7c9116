/*
 * Owns one instance of each of six settings and applies the same step to all of them in a fixed
 * order: encoding, audio source, fixed, sample rate, channel, mic tuning. initialize creates or
 * reloads them from the primary keys, reloadAll reloads raw strings, saveAll and saveBackups write
 * the kept strings to the primary or backup keys, and loadBackups reads the backup keys back. Each
 * setting reads AppContext.appContext and Prefs, so both must be ready before construction.
 */
package audiorec.com.audioreccommons.data.prefs;

import audiorec.com.audioreccommons.settings.AppContext;

public class SettingsHolder {
    private EncodingSetting encodingSetting;
    private AudioSourceSetting audioSourceSetting;
    private FixedSetting fixedSetting;
    private SampleRateSetting sampleRateSetting;
    private ChannelConfigSetting channelSetting;
    private MicTuningSetting micTuningSetting;

    public SettingsHolder() {
        initialize();
    }

    /**
     * On the first call each constructor loads its primary key itself; later calls reuse the same
     * objects and call loadPreferred, so references handed out by the getters stay valid.
     */
    public void initialize() {
        if (encodingSetting == null) {
            encodingSetting = new EncodingSetting(AppContext.appContext);
        } else {
            encodingSetting.loadPreferred();
        }

        if (audioSourceSetting == null) {
            audioSourceSetting = new AudioSourceSetting(AppContext.appContext);
        } else {
            audioSourceSetting.loadPreferred();
        }

        if (fixedSetting == null) {
            fixedSetting = new FixedSetting(AppContext.appContext);
        } else {
            fixedSetting.loadPreferred();
        }

        if (sampleRateSetting == null) {
            sampleRateSetting = new SampleRateSetting(AppContext.appContext);
        } else {
            sampleRateSetting.loadPreferred();
        }

        if (channelSetting == null) {
            channelSetting = new ChannelConfigSetting(AppContext.appContext);
        } else {
            channelSetting.loadPreferred();
        }

        if (micTuningSetting == null) {
            micTuningSetting = new MicTuningSetting(AppContext.appContext);
        } else {
            micTuningSetting.loadPreferred();
        }
    }

    /**
     * Replaces each kept value with the one read from its backup key, passing the setting's
     * default as fallback; the primary keys stay unchanged until saveAll.
     */
    public void loadBackups() {
        if (encodingSetting != null) {
            encodingSetting.loadBackup();
        }
        if (audioSourceSetting != null) {
            audioSourceSetting.loadBackup();
        }
        if (fixedSetting != null) {
            fixedSetting.loadBackup();
        }
        if (sampleRateSetting != null) {
            sampleRateSetting.loadBackup();
        }
        if (channelSetting != null) {
            channelSetting.loadBackup();
        }
        if (micTuningSetting != null) {
            micTuningSetting.loadBackup();
        }
    }

    /**
     * Unlike initialize, keeps the raw strings rather than parseValue's result, so a bad stored
     * number stays as text while the typed field keeps its old value.
     */
    public void reloadAll() {
        if (encodingSetting != null) {
            encodingSetting.reload();
        }
        if (audioSourceSetting != null) {
            audioSourceSetting.reload();
        }
        if (fixedSetting != null) {
            fixedSetting.reload();
        }
        if (sampleRateSetting != null) {
            sampleRateSetting.reload();
        }
        if (channelSetting != null) {
            channelSetting.reload();
        }
        if (micTuningSetting != null) {
            micTuningSetting.reload();
        }
    }

    /**
     * Writes the kept strings, so a value set with setValue but never parsed is still saved as
     * given.
     */
    public void saveAll() {
        if (encodingSetting != null) {
            encodingSetting.save();
        }
        if (audioSourceSetting != null) {
            audioSourceSetting.save();
        }
        if (fixedSetting != null) {
            fixedSetting.save();
        }
        if (sampleRateSetting != null) {
            sampleRateSetting.save();
        }
        if (channelSetting != null) {
            channelSetting.save();
        }
        if (micTuningSetting != null) {
            micTuningSetting.save();
        }
    }

    /**
     * Copies the kept strings under the backup keys, the snapshot loadBackups later reads.
     */
    public void saveBackups() {
        if (encodingSetting != null) {
            encodingSetting.saveBackup();
        }
        if (audioSourceSetting != null) {
            audioSourceSetting.saveBackup();
        }
        if (fixedSetting != null) {
            fixedSetting.saveBackup();
        }
        if (sampleRateSetting != null) {
            sampleRateSetting.saveBackup();
        }
        if (channelSetting != null) {
            channelSetting.saveBackup();
        }
        if (micTuningSetting != null) {
            micTuningSetting.saveBackup();
        }
    }

    /**
     * Getters return the live shared objects, not copies, so changes through them are seen by
     * every user of this holder.
     */
    public EncodingSetting getEncodingSetting() {
        return encodingSetting;
    }

    public AudioSourceSetting getAudioSourceSetting() {
        return audioSourceSetting;
    }

    public FixedSetting getFixedSetting() {
        return fixedSetting;
    }

    public SampleRateSetting getSampleRateSetting() {
        return sampleRateSetting;
    }

    public ChannelConfigSetting getChannelSetting() {
        return channelSetting;
    }

    public MicTuningSetting getMicTuningSetting() {
        return micTuningSetting;
    }
}
