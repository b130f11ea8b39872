package rtc.optional.voice;

import org.webrtc.VideoSink;

/**
 * Receives every frame a capturer produces.
 */
public interface VideoFrameSink extends VideoSink {
}
