/*
 * Mutable playback settings with chaining setters; AudioPlayerManager caches the listener in
 * setConfig and reads the stream type at each prepare.
 */
package rtc.optional.voice;

public class PlaybackConfig {

    /**
     * Default stream type; AudioPlayerManager watches the proximity sensor only for this value.
     */
    public static final int MODE_EARPIECE = 0;
    /**
     * Also covers any value other than MODE_EARPIECE: the player then never registers the sensor.
     */
    public static final int MODE_SPEAKER = 1;

    private String path;
    private PlaybackListener listener;
    private int streamType = MODE_EARPIECE;


    //region setter
    public PlaybackConfig setPath(String path) {
        this.path = path;
        return this;
    }

    public PlaybackConfig setListener(PlaybackListener listener) {
        this.listener = listener;
        return this;
    }

    public PlaybackConfig setStreamType(int streamType) {
        this.streamType = streamType;
        return this;
    }

    //endregion

    //region getter
    public String getPath() {
        return path;
    }

    public PlaybackListener getListener() {
        return listener;
    }

    public int getStreamType() {
        return streamType;
    }
    //endregion
}
