/*
 * Holds the video stream descriptions, normally through the shared getInstance object, though the
 * public constructor allows other instances. Each new object starts with one description of 640 by
 * 360, frameRate 20 and maxKbps 600.
 */
package rtc.optional.voice;

import android.util.Pair;

import java.util.Arrays;

public class VideoStreamConfig {
    private static final String TAG = "ByteRtcData";
    private VideoDescription[] videoStreamDescriptions = new VideoDescription[1];

    static class VideoStreamConfigHolder {
        private VideoStreamConfigHolder() {}

        private static final VideoStreamConfig instance = new VideoStreamConfig();
    }

    public static VideoStreamConfig getInstance() {
        return VideoStreamConfigHolder.instance;
    }

    public VideoStreamConfig() {
        videoStreamDescriptions[0] = new VideoDescription();
        videoStreamDescriptions[0].size = new Pair<>(640, 360);
        videoStreamDescriptions[0].frameRate = 20;
        videoStreamDescriptions[0].maxKbps = 600;
    }

    public void setVideoStreamDescriptions(VideoDescription[] videoStreamDescriptions) {
        Logger.d(TAG, "setVideoStreamDescriptions: " + Arrays.toString(videoStreamDescriptions));
        // Keeps the caller's array itself rather than a copy, and the getter returns the stored
        // array, so changes on either side show through.
        this.videoStreamDescriptions = videoStreamDescriptions;
    }

    public VideoDescription[] getVideoStreamDescriptions() {
        return videoStreamDescriptions;
    }
}
