package rtc.optional.voice;

import android.util.Pair;

/**
 * One published video stream: size, frame rate, bitrate cap and how frames are scaled to the size.
 */
public class VideoDescription {
    public enum ScaleMode {
        Auto, Stretch, FitWithFilling, FitWithCropping
    }

    public Pair<Integer, Integer> size;
    public int frameRate;
    public int maxKbps;
    public ScaleMode scaleMode = ScaleMode.Auto;

    @Override
    public String toString() {
        return "VideoDescription{size=" + size + ", frameRate=" + frameRate + ", maxKbps=" + maxKbps
                + ", scaleMode=" + scaleMode + '}';
    }
}
