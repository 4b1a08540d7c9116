/*
 * RecordingData that also carries a sample rate, built only through its nested builder because the
 * constructor is private. The builder overrides getOrCreateData so every inherited with method
 * fills a SampleRateConfig. For example, sample rate 44100 adds " #SampleRateConfig(44100)" to the
 * parent's toString.
 */
package audiorec.com.audioreccommons.data;

public class SampleRateConfig extends RecordingData {

    private int sampleRate;

    private SampleRateConfig() {
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" #SampleRateConfig(" + getSampleRate() + ")");
        return sb.toString();
    }

    /**
     * The overrides return SampleRateConfigBuilder so chains can reach withSampleRate.
     */
    public static class SampleRateConfigBuilder extends RecordingDataBuilder {

        @Override
        protected RecordingData getOrCreateData() {
            return getOrCreateSampleRateConfig();
        }

        @Override
        public SampleRateConfigBuilder withChannelConfig(int channelConfig) {
            return withChannelConfigFluent(channelConfig);
        }

        @Override
        public SampleRateConfigBuilder withAudioSource(int audioSource) {
            return withAudioSourceFluent(audioSource);
        }

        public SampleRateConfigBuilder withSampleRate(int sampleRate) {
            getOrCreateSampleRateConfig().sampleRate = sampleRate;
            return this;
        }

        /**
         * The Fluent methods must call super.withX, because withX is overridden to call them.
         * super.withX then reaches getOrCreateData, which is overridden to create a
         * SampleRateConfig.
         */
        public SampleRateConfigBuilder withAudioSourceFluent(int audioSource) {
            super.withAudioSource(audioSource);
            return this;
        }

        public SampleRateConfigBuilder withChannelConfigFluent(int channelConfig) {
            super.withChannelConfig(channelConfig);
            return this;
        }

        /**
         * The cast holds because this builder creates data only here, always as a
         * SampleRateConfig.
         */
        protected SampleRateConfig getOrCreateSampleRateConfig() {
            if (data == null) {
                data = new SampleRateConfig();
            }
            return (SampleRateConfig) data;
        }
    }
}
