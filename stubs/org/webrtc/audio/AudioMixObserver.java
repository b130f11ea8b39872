package org.webrtc.audio;

// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
public interface AudioMixObserver {
    void onAudioMixingFinish();

    void onAudioEffectFinish(int soundId);

    void onAudioLoopbackStart();

    void onAudioLoopbackFinish();
}
