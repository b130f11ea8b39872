/*
 * Abstract fluent builder exposing only max duration, interval, output dir, file name and
 * listener; the audio format fields have no setter here.
 */
package rtc.optional.voice;

public abstract class RecorderConfigBuilder {

    public abstract RecorderConfigBuilder setMaxDuration(int milliSeconds);

    public abstract RecorderConfigBuilder setInterval(int milliSeconds);

    public abstract RecorderConfigBuilder setOutputDir(String outputDir);

    public abstract RecorderConfigBuilder setFileName(String path);

    public abstract RecorderConfigBuilder setListener(RecordListener listener);

    public abstract RecorderConfig build();

}
