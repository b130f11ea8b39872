/*
 * Playback contract for a PlaybackConfig: play a file, stop it, release resources.
 */
package rtc.optional.voice;

import java.io.File;

public interface AudioPlayer {
    void setConfig(PlaybackConfig config);

    void play(File file);

    void stop();

    void release();
}
