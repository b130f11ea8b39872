// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
