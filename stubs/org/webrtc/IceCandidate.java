package org.webrtc;

// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
public class IceCandidate {
}
