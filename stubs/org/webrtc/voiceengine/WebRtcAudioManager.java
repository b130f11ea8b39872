package org.webrtc.voiceengine;

// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
public class WebRtcAudioManager {
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
