// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public interface AudioTrackSink {
    /** One 10 ms frame of 16-bit PCM from the track. */
    void onData(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frames);
}
