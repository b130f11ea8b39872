/*
 * Plain data holder for a remote stream: its owner, its stream id and which media it carries;
 * toString leaves out the video descriptions.
 */
package rtc.optional.voice;

import java.util.List;

/**
 * A remote stream as announced to the app.
 */
public class ByteStreamInfo {
    public String clientId;
    public String streamId;
    public boolean audio;
    public boolean video;
    public boolean screen;
    public List<VideoDescription> videoDescriptions;

    @Override
    public String toString() {
        return "ByteStreamInfo{clientId='" + clientId + "', streamId='" + streamId + "', audio=" + audio
                + ", video=" + video + ", screen=" + screen + '}';
    }
}
