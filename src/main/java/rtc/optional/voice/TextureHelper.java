package rtc.optional.voice;

/**
 * Holds the app's EGL context (EGL14 or EGL10) that texture frames come from.
 */
public class TextureHelper {
    private Object eglContext;

    private TextureHelper(String name, Object eglContext) {
        this.eglContext = eglContext;
    }

    public static TextureHelper create(String name, android.opengl.EGLContext context) {
        return new TextureHelper(name, context);
    }

    public static TextureHelper create(String name, javax.microedition.khronos.egl.EGLContext context) {
        return new TextureHelper(name, context);
    }

    public void dispose() {
        eglContext = null;
    }
}
