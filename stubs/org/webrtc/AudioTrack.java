// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
// Once its connection carries media, the track hands 10 ms PCM frames at the device's input
// level (PeerConnectionFactory.setAudioInputLevel) to its sinks; a disabled track is silent.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private static final int SAMPLE_RATE = 48000;
    private static final int FRAMES = SAMPLE_RATE / 100;
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean flowing;

    public void addSink(AudioTrackSink sink) {
        sinks.add(sink);
        if (flowing) {
            PeerConnectionFactory.post(() -> deliver(sink));
        }
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    /** Level (0..1) the track's stats report: the device input while enabled, else silence. */
    double level() {
        return enabled() ? PeerConnectionFactory.audioInputLevel() : 0.0;
    }

    void setFlowing(boolean on) {
        flowing = on;
        if (on) {
            for (AudioTrackSink sink : sinks) {
                deliver(sink);
            }
        }
    }

    private void deliver(AudioTrackSink sink) {
        if (!flowing || !sinks.contains(sink)) {
            return;
        }
        short amplitude = (short) Math.round(level() * Short.MAX_VALUE);
        byte[] pcm = new byte[FRAMES * 2];
        for (int i = 0; i < FRAMES; i++) {
            short sample = (short) (i % 2 == 0 ? amplitude : -amplitude);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        sink.onData(pcm, 16, SAMPLE_RATE, 1, FRAMES);
    }
}
