package rtc.optional.voice;

/**
 * An app-provided sink for one user's video frames.
 */
public interface RtcVideoSink extends RenderTarget {
    String getUid();

    boolean isScreen();
}
