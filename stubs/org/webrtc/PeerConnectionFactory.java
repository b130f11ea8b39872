// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
// Its callbacks run on one thread of its own, as the native signaling thread's do. The audio
// device's input level (0..1, silence until set) is what local tracks report and, for the
// remote users a connection receives, what remote tracks report: a run sets it with
// setAudioInputLevel.
package org.webrtc;

import android.content.Context;

import com.bytedance.webrtc.ConfigMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.JavaExternalAudioDeviceModule;

import rtc.optional.voice.LibraryLoader;
import rtc.optional.voice.NativeLibLoadListener;

/**
 * Builders and option setters drop what they are given and return themselves, and the factory
 * hands out plain Java objects; createVideoTrack adds the new track to its source's list, so
 * frames captured through that source reach the track.
 */
public class PeerConnectionFactory {
    private static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile double audioInputLevel;

    public static void setAudioInputLevel(double level) {
        audioInputLevel = Math.max(0.0, Math.min(1.0, level));
    }

    static double audioInputLevel() {
        return audioInputLevel;
    }

    static void post(Runnable task) {
        THREAD.execute(task);
    }

    static void postDelayed(Runnable task, long delayMs) {
        THREAD.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void setNativeLibLoadListener(NativeLibLoadListener listener) {
    }

    /**
     * Unlike WebRTC, where initialize loads and sets up the native library, this does nothing, and
     * the loader given to the options builder is never used.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static void onConfigMessage(ConfigMessage message) {
    }

    /** The stand-in has no video encoder. */
    public static ByteCapabilities getByteCapabilities() {
        return new ByteCapabilities();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class ByteCapabilities {
        public List<String> getSupportedVideoCodecs() {
            return new ArrayList<>();
        }
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setNativeLibraryLoader(LibraryLoader loader) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setHwEncodeContext(EglBase.Context context) {
            return this;
        }

        public Builder setAudioDeviceModule(JavaExternalAudioDeviceModule module) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        LoggingExtend.log("create peer connection");
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack();
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void enableLocalAudio(boolean enable) {
    }

    public boolean isLiveModeOn() {
        return false;
    }

    public void startMixAudioLoopback() {
    }

    public void stopMixAudioLoopback() {
    }

    public void adjustRecordingSignalVolume(int volume) {
    }

    public void adjustPlaybackSignalVolume(int volume) {
    }

    public void setHeadsetConnectionStatus(boolean connected) {
    }

    /**
     * Releases nothing here, while in WebRTC dispose frees the native factory.
     */
    public void dispose() {
    }
}
