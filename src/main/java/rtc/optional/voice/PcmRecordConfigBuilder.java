/*
 * Builds one RecorderConfig preset for PcmRecordManager, with chained setters that write straight
 * into it and a build that returns that same instance.
 */
package rtc.optional.voice;

public class PcmRecordConfigBuilder extends RecorderConfigBuilder {
    private static final int SAMPLE_RATE = 16000; /* 采样频率，一般共分为22.05KHz、44.1KHz、48KHz三个等级 */
    private static final int BITS_PER_SAMPLE = 16; /* 每个样本要占的位数，一般为8位16位，建议16位 */
    private static final int AUDIO_ENCODING = 2;

    /**
     * Setter calls made after build still change the config already returned.
     */
    private RecorderConfig config;

    public PcmRecordConfigBuilder() {
        config = new RecorderConfig();
        // Presets sample rate 16000 and stores AUDIO_ENCODING through setAudioSource, since
        // PcmRecordManager reads getAudioSource back as the AudioRecord encoding.
        config.setSampleRate(SAMPLE_RATE).setAudioSource(AUDIO_ENCODING);
    }

    @Override
    public RecorderConfigBuilder setMaxDuration(int duration) {
        config.setMaxDuration(duration);
        return this;
    }

    @Override
    public RecorderConfigBuilder setInterval(int interval) {
        config.setInterval(interval);
        return this;
    }

    @Override
    public RecorderConfigBuilder setOutputDir(String outputDir) {
        config.setOutputDir(outputDir);
        return this;
    }

    @Override
    public RecorderConfigBuilder setFileName(String fileName) {
        config.setFileName(fileName);
        return this;
    }

    @Override
    public RecorderConfigBuilder setListener(RecordListener listener) {
        config.setListener(listener);
        return this;
    }

    @Override
    public RecorderConfig build() {
        return config;
    }
}
