/*
 * Holds an audio source and a channel config as ints, filled through RecordingDataBuilder.
 * SampleRateConfig extends it with a sample rate.
 */
package audiorec.com.audioreccommons.data;

public class RecordingData {

    private int audioSource;
    private int channelConfig;

    protected RecordingData() {
    }

    private void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    private void assignChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    /**
     * Unlike the private setters used by the builder, this setter is public, so the channel config
     * can change after build. For example, audio source 1 and channel config 16 print as
     * "RecordingData #audioSourceConfig(1) #ChannelConfig(16)".
     */
    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    @Override
    public String toString() {
        return "RecordingData " + "#audioSourceConfig(" +
                getAudioSource() + ")" + " #ChannelConfig(" + getChannelConfig() + ")";
    }

    /**
     * Creates the data on the first with call. build returns null if neither with method was
     * called.
     */
    public static class RecordingDataBuilder {

        protected RecordingData data;

        public RecordingDataBuilder withAudioSource(int audioSource) {
            getOrCreateData().setAudioSource(audioSource);
            return this;
        }

        public RecordingDataBuilder withChannelConfig(int channelConfig) {
            getOrCreateData().assignChannelConfig(channelConfig);
            return this;
        }

        /**
         * SampleRateConfigBuilder overrides this, so the inherited with methods fill a
         * SampleRateConfig there.
         */
        protected RecordingData getOrCreateData() {
            if (data == null) {
                data = new RecordingData();
            }
            return data;
        }

        public RecordingData build() {
            return data;
        }
    }
}
