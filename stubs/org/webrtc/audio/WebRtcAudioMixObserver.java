package org.webrtc.audio;

// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
public class WebRtcAudioMixObserver {
    public WebRtcAudioMixObserver(AudioMixObserver observer) {
    }
}
