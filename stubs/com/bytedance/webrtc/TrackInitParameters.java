// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package com.bytedance.webrtc;

import java.util.ArrayList;
import java.util.List;

public class TrackInitParameters {
    public enum ScaleMode { AUTO, STRETCH, FIT_WITH_FILLING, FIT_WITH_CROPPING }

    public static class Encoding {
        public int width;
        public int height;
        public int maxFramerate;
        public int maxBitrateBps;
        public ScaleMode scaleMode;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
