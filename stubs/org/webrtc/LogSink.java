// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public interface LogSink {
    void onLogMessage(String message);
}
