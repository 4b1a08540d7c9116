/*
 * Recording configuration holding the source encoding setting, the channel setting, a fixed
 * encoding setting and the RecordingData beneath them. It is created only through its builder,
 * which creates the config on the first with call and hands the same instance back from build.
 */
package audiorec.com.audioreccommons.data;

import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.FixedSetting;

public class RecordingConfig {

    private EncodingSetting source;
    private ChannelConfigSetting channelConfig;
    private FixedSetting encoding;
    private RecordingData data;

    protected RecordingConfig(RecordingData data) {
        this.data = data;
    }

    public EncodingSetting getSource() {
        return source;
    }

    public ChannelConfigSetting getChannelConfig() {
        return channelConfig;
    }

    public RecordingData getData() {
        return data;
    }

    /**
     * Nulls all four fields, including data, so every getter returns null afterwards.
     */
    public void clear() {
        encoding = null;
        channelConfig = null;
        source = null;
        data = null;
    }

    /**
     * build returns null if no with method was called, and repeated build calls return the same
     * object. Any with call made after build changes that already returned config.
     */
    public static class RecordingConfigBuilder {

        protected RecordingConfig config;

        protected RecordingData data;

        public RecordingConfigBuilder(RecordingData data) {
            this.data = data;
        }

        public RecordingConfigBuilder withSource(final EncodingSetting source) {
            getOrCreateConfig().source = source;
            return this;
        }

        public RecordingConfigBuilder withChannelConfig(final ChannelConfigSetting channelConfig) {
            getOrCreateConfig().channelConfig = channelConfig;
            return this;
        }

        public RecordingConfigBuilder withEncoding(final FixedSetting encoding) {
            getOrCreateConfig().encoding = encoding;
            return this;
        }

        /**
         * Subclass builders override this to create their own config type; all with methods go
         * through it.
         */
        protected RecordingConfig getOrCreateConfig() {
            if (config == null) {
                config = new RecordingConfig(data);

            }
            return config;
        }

        public RecordingConfig build() {
            return config;
        }
    }
}
