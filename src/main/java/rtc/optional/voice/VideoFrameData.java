package rtc.optional.voice;

import android.opengl.EGLContext;

import org.webrtc.VideoFrame;

/**
 * A frame pushed from outside: a texture (type 10 or 11, with an EGL context) or memory data
 * (type 1 or 3), of the given size.
 */
public class VideoFrameData {
    public int type;
    public int width;
    public int height;
    public long timestampNanos;
    public EGLContext eglContext;
    public javax.microedition.khronos.egl.EGLContext eglContext10;

    public VideoFrame toVideoFrame(TextureHelper textureHelper, int width, int height) {
        return new VideoFrame(width, height, timestampNanos);
    }

    public VideoFrame toVideoFrame(int width, int height) {
        return new VideoFrame(width, height, timestampNanos);
    }

    public VideoFrame toVideoFrame() {
        return new VideoFrame(width, height, timestampNanos);
    }
}
