package org.webrtc;

// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
