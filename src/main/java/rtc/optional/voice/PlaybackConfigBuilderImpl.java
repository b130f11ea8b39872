/*
 * Fills one PlaybackConfig created up front, forwarding each setter to it.
 */
package rtc.optional.voice;

public class PlaybackConfigBuilderImpl extends PlaybackConfigBuilder {
    PlaybackConfig config;

    public PlaybackConfigBuilderImpl() {
        config = new PlaybackConfig();
    }

    @Override
    public PlaybackConfigBuilder setPath(String path) {
        this.config.setPath(path);
        return this;
    }

    @Override
    public PlaybackConfigBuilder setListener(PlaybackListener listener) {
        this.config.setListener(listener);
        return this;
    }

    @Override
    public PlaybackConfigBuilder setStreamType(int streamType) {
        this.config.setStreamType(streamType);
        return this;
    }

    @Override
    public PlaybackConfig build() {
        // Returns the same instance on each call, so setters used after build still change the
        // returned config, and two builds share one object.
        return this.config;
    }
}
