package rtc.optional.voice;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

/**
 * A view the app hands in (through a VideoCanvas) to show a user's video.
 */
public interface RenderView extends RenderTarget {
    void init(EglBase.Context eglContext);

    void setMirror(boolean mirror);

    void setScalingType(RendererCommon.ScalingType scalingType);
}
