package audiorec.com.audiorecengine.recorder2;

import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;

public class RecordConfigFactory {
    public RecordConfigFactory() {
        SettingsManager.getInstance().getSettings().loadBackups();
    }

    public SampleRateConfig buildConfig() {
        SettingsHolder sHolder = SettingsManager.getInstance().getSettings();
        int channelConfig = sHolder.getChannelSetting().getIntValue();
        int audioSource = sHolder.getAudioSourceSetting().getIntValue();
        int sampleRate = sHolder.getSampleRateSetting().getIntValue();
        return (SampleRateConfig) new SampleRateConfig.SampleRateConfigBuilder()
                .withAudioSourceFluent(audioSource)
                .withChannelConfigFluent(channelConfig)
                .withSampleRate(sampleRate)
                .build();
    }
}
