// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final long timestampNs;

    public VideoFrame(int width, int height, long timestampNs) {
        this.width = width;
        this.height = height;
        this.timestampNs = timestampNs;
    }

    public void release() {
    }
}
