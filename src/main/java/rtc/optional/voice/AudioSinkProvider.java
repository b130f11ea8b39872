package rtc.optional.voice;

import org.webrtc.AudioTrackSink;

/**
 * Sink on a stream's audio track: the first audio data that reaches it is reported to the
 * callback with the time since the start time.
 */
public class AudioSinkProvider implements AudioTrackSink {
    public interface Callback {
        void onFirstAudio(String uid, long elapsed);
    }

    private final Callback callback;
    private volatile String userId;
    private volatile boolean publisher;
    private volatile long startTime;

    public AudioSinkProvider(Callback callback) {
        this.callback = callback;
    }

    public void setPublisher(boolean publisher) {
        this.publisher = publisher;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void onData(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frames) {
        callback.onFirstAudio(userId, System.currentTimeMillis() - startTime);
    }
}
