/*
 * Abstract fluent builder for PlaybackConfig; each setter returns the builder so calls chain
 * before build().
 */
package rtc.optional.voice;

public abstract class PlaybackConfigBuilder {

    public abstract PlaybackConfigBuilder setPath(String path);

    public abstract PlaybackConfigBuilder setListener(PlaybackListener listener);

    public abstract PlaybackConfigBuilder setStreamType(int streamType);

    public abstract PlaybackConfig build();
}
