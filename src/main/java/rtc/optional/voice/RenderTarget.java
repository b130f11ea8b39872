package rtc.optional.voice;

import org.webrtc.VideoSink;

/**
 * Where a stream's video frames are drawn.
 */
public interface RenderTarget extends VideoSink {
}
