// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
