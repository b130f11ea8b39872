/*
 * Fills one RecorderConfig through chained setters that each return the builder, and hands it out
 * from build without adding any defaults.
 */
package rtc.optional.voice;

public class DefaultRecordConfigBuilder extends RecorderConfigBuilder {
    /**
     * Created once in the constructor, and build returns this same instance, so setter calls made
     * after build still change a config already handed out.
     */
    private RecorderConfig config;

    public DefaultRecordConfigBuilder() {
        config = new RecorderConfig();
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
