/*
 * RecordingConfig variant for PCM recording that also holds a SampleRateSetting and is always
 * built on a SampleRateConfig. Its builder overrides the three inherited setters so each returns
 * PcmRecordingConfigBuilder, and it overrides the factory method so the object created on the
 * first call is a PcmRecordingConfig.
 */
package audiorec.com.audioreccommons.data;

import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.FixedSetting;
import audiorec.com.audioreccommons.data.prefs.SampleRateSetting;

public class PcmRecordingConfig extends RecordingConfig {

    private SampleRateSetting sampleSettings;

    protected PcmRecordingConfig(SampleRateConfig data) {
        super(data);
    }

    public SampleRateSetting getSampleSettings() {
        return sampleSettings;
    }

    /**
     * The Pcm-named methods must call super.withX and not withX. The overrides below forward withX
     * to the Pcm variant, so calling withX from there would recurse without end.
     */
    public static class PcmRecordingConfigBuilder extends RecordingConfigBuilder {

        public PcmRecordingConfigBuilder(SampleRateConfig data) {
            super(data);
        }


        /**
         * Covariant override: it returns the subclass builder so chains can continue with
         * withSampleSettings.
         */
        @Override
        public PcmRecordingConfigBuilder withEncoding(FixedSetting encoderSetting) {
            return withEncodingPcm(encoderSetting);
        }

        @Override
        public PcmRecordingConfigBuilder withChannelConfig(ChannelConfigSetting channelConfigSetting) {
            return withChannelConfigPcm(channelConfigSetting);
        }

        @Override
        public PcmRecordingConfigBuilder withSource(EncodingSetting encodingSetting) {
            return withSourcePcm(encodingSetting);
        }

        public PcmRecordingConfigBuilder withEncodingPcm(FixedSetting encoderSetting) {
            super.withEncoding(encoderSetting);
            return this;
        }

        public PcmRecordingConfigBuilder withChannelConfigPcm(ChannelConfigSetting channelConfigSetting) {
            super.withChannelConfig(channelConfigSetting);
            return this;
        }

        public PcmRecordingConfigBuilder withSourcePcm(EncodingSetting encodingSetting) {
            super.withSource(encodingSetting);
            return this;
        }

        /**
         * The cast relies on getOrCreateConfig being overridden below, so the config this builder
         * creates is always a PcmRecordingConfig.
         */
        public PcmRecordingConfigBuilder withSampleSettings(SampleRateSetting sampleSettings) {
            ((PcmRecordingConfig) getOrCreateConfig()).sampleSettings = sampleSettings;
            return this;
        }

        @Override
        protected RecordingConfig getOrCreateConfig() {
            if (config == null) {
                // The cast of data holds because the only constructor takes a SampleRateConfig and
                // stores it in the inherited data field.
                config = new PcmRecordingConfig((SampleRateConfig) this.data);
            }
            return config;
        }
    }
}
