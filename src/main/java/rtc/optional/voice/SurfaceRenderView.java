package rtc.optional.voice;

/**
 * A render view drawing on a surface, which it creates once initialised.
 */
public interface SurfaceRenderView extends RenderView {
    void createSurface();
}
