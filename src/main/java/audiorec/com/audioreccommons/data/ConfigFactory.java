/*
 * Turns the recording settings held by a SettingsHolder into a RecordingConfig. create initializes
 * the holder and then branches on the encoding setting. PCM gets a PcmRecordingConfig built on a
 * SampleRateConfig, which also carries the sample rate and the SampleRateSetting. Every other
 * encoding gets a plain RecordingConfig built on a RecordingData. Both paths pick the audio source
 * with RecordingUtils.selectAudioSource and take the channel config's int value from the channel
 * setting.
 */
package audiorec.com.audioreccommons.data;

import audiorec.com.audioreccommons.data.PcmRecordingConfig.PcmRecordingConfigBuilder;
import audiorec.com.audioreccommons.data.RecordingConfig.RecordingConfigBuilder;
import audiorec.com.audioreccommons.data.RecordingData.RecordingDataBuilder;
import audiorec.com.audioreccommons.data.SampleRateConfig.SampleRateConfigBuilder;
import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SampleRateSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.util.RecordingUtils;

public class ConfigFactory {

    public static RecordingConfig create(SettingsHolder holder) {
        // initialize runs before any getter on the holder is read, both here and in the helpers
        // called below.
        holder.initialize();
        EncodingSetting.Encoding encoding = holder.getEncodingSetting().getEncoding();
        RecordingConfig config;
        // Only PCM is matched explicitly, so any other encoding value, including ones added later,
        // falls to the encoded path.
        switch(encoding) {
            case PCM:
                config = createPcmConfig(holder);
                break;
            default:
                config = createEncodedConfig(holder);
        }
        return config;
    }

    private static RecordingConfig createEncodedConfig(SettingsHolder holder) {
        return new RecordingConfigBuilder(createRecordingData(holder))
                .withEncoding(holder.getFixedSetting())
                .withChannelConfig( holder.getChannelSetting())
                .withSource( holder.getEncodingSetting())
                .build();
    }

    /**
     * The cast holds because PcmRecordingConfigBuilder overrides getOrCreateConfig to create a
     * PcmRecordingConfig, and build returns that object. Every builder call here uses the
     * Pcm-named variants, which return the subclass builder, so withSampleSettings stays reachable
     * at the end of the chain.
     */
    private static PcmRecordingConfig createPcmConfig(SettingsHolder holder) {
        return (PcmRecordingConfig) new PcmRecordingConfigBuilder(createSampleRateConfig(holder))
                .withEncodingPcm( holder.getFixedSetting())
                .withChannelConfigPcm(holder.getChannelSetting())
                .withSourcePcm(holder.getEncodingSetting())
                .withSampleSettings(holder.getSampleRateSetting())
                .build();
    }

    /**
     * The audio source comes from RecordingUtils.selectAudioSource over the audio source and mic
     * tuning settings. The channel config comes from the channel setting.
     */
    private static RecordingData createRecordingData(SettingsHolder holder) {
        ChannelConfigSetting channelSetting = holder.getChannelSetting();
        int audioSource = RecordingUtils.selectAudioSource(holder.getAudioSourceSetting(),
                holder.getMicTuningSetting());

        return new RecordingDataBuilder()
                .withAudioSource(audioSource)
                .withChannelConfig(channelSetting.getIntValue())
                .build();
    }

    /**
     * The cast holds because SampleRateConfigBuilder overrides getOrCreateData to create a
     * SampleRateConfig. The Fluent variants keep the builder type so withSampleRate can sit
     * between them.
     */
    private static SampleRateConfig createSampleRateConfig(SettingsHolder holder) {
        SampleRateSetting sampleRateSetting = holder.getSampleRateSetting();
        ChannelConfigSetting channelSetting = holder.getChannelSetting();
        int audioSource = RecordingUtils.selectAudioSource(holder.getAudioSourceSetting(),
                holder.getMicTuningSetting());

        return (SampleRateConfig) new SampleRateConfigBuilder()
                .withAudioSourceFluent(audioSource)
                .withSampleRate(sampleRateSetting.getIntValue())
                .withChannelConfigFluent(channelSetting.getIntValue())
                .build();
    }

}
