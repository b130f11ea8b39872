// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc.audio;

public interface AudioDeviceObserver {
}
