/*
 * Records when a user's local or remote audio first arrived, with an elapsed value; the
 * constructor sets all three fields and toString prints them.
 */
package rtc.optional.voice;

public class FirstAudioEvent {
    public enum AudioStreamType {
        STREAM_LOCAL,
        STREAM_REMOTE;
    }

    // User.
    public String user;

    /**
     * Taken as given from the constructor's third argument; no unit is applied here.
     */
    public int elapsed;

    // Audio stream type.
    public AudioStreamType streamType;

    public FirstAudioEvent(String user, AudioStreamType streamType, int elaspsed) {
        this.user = user;
        this.streamType = streamType;
        this.elapsed = elaspsed;
    }

    @Override
    public String toString() {
        return "FirstAudioEvent{" +
                "user='" + user + '\'' +
                ", streamType='" + streamType + '\'' +
                ", elapsed='" + elapsed + '\'' +
                '}';
    }
}
