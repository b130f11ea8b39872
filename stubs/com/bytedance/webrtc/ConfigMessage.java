// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package com.bytedance.webrtc;

public class ConfigMessage {
    public static ConfigMessage createJsonMessage(String operation, String json, String type) {
        return new ConfigMessage();
    }
}
