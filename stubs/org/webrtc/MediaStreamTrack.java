// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        return State.LIVE;
    }

    boolean enabled() {
        return enabled;
    }
}
