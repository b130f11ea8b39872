/*
 * Turns externally supplied frames into WebRTC VideoFrames for the inherited observer; no capture
 * device is opened. onStart records the target size and reports the capturer as started at once.
 * onFrame routes each frame through pushFrame, and onStop and dispose report the stop and release
 * the texture helper. Texture frames need a TextureHelper bound to the frame's EGL context. It is
 * created on the first texture frame and rebuilt when the context changes or after a gap between
 * frames longer than 300 ms.
 */
package rtc.optional.voice;

import android.content.Context;
import android.opengl.EGLContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.VideoFrame;

public class ScreenCapturer extends StreamCapturer {
    private static final String TAG = "ExternalVideoCapturer";

    /**
     * Holds either an EGL14 or an EGL10 context, compared by identity to detect a context change.
     */
    private Object eglContext;
    private TextureHelper textureHelper;
    private WeakReference<Context> contextRef = null;

    private long lastFrameTimestamp = -1;
    /**
     * 1 ms in nanoseconds times 300, that is 300,000,000 ns, compared against the gap between
     * frame timestamps.
     */
    private static final long FRAME_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(1) * 300L;
    private boolean frameTimedOut = false;

    private int frameCount = 0;
    private long lastReportTime = 0;

    public ScreenCapturer(Context context) {
        contextRef = new WeakReference<>(context);
        pendingFrames = new ArrayList<>();
    }

    @Override
    public void onStart(int facing, CaptureParams videoParams) {
        mWidth = videoParams.getWidth();
        mHeight = videoParams.getHeight();
        mStarted = true;
        mIsRunning = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void onStop() {
        observer.onCapturerStopped();
        mIsRunning = false;
    }

    @Override
    public void dispose() {
        // observer.onCapturerStopped is sent from here only if onStop has not already cleared
        // mIsRunning.
        if (mIsRunning) {
            onStop();
        }
        if (pendingFrames != null) {
            pendingFrames.clear();
            pendingFrames = null;
        }
        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }
        mIsRunning = false;
        mStarted = false;
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void onFrame(VideoFrameData frameData) {
        pushFrame(frameData);
    }

    @Override
    public int getFacing() {
        return 0;
    }

    /**
     * Returns true only when a frame reached the observer. lastFrameTimestamp starts at -1, so the
     * first frame only records its time. Frames at 1.0 s and 1.4 s differ by 400 ms and set
     * frameTimedOut, which the next texture frame consumes by rebuilding the helper.
     */
    private boolean pushFrame(VideoFrameData frameData) {
        if (!mIsRunning || frameData == null) {
            return false;
        }

        long nowTimestamp = frameData.timestampNanos;
        if (lastFrameTimestamp > 0) {
            long dt = nowTimestamp - lastFrameTimestamp;
            // 拉流超过300ms认为超时了。
            if (dt > FRAME_TIMEOUT_NANOS) {
                frameTimedOut = true;
            }
        }
        lastFrameTimestamp = nowTimestamp;

        VideoFrame videoFrame;
        // 纹理帧
        if (frameData.type == 11 ||
                frameData.type == 10) {

            // The EGL14 context wins when a frame carries both. A texture frame with neither,
            // arriving before any helper exists, yields no VideoFrame and returns false.
            if (frameData.eglContext != null) {
                updateEgl14Helper(frameData.eglContext);
            } else if (frameData.eglContext10 != null) {
                updateEgl10Helper(frameData.eglContext10);
            }

            if (textureHelper != null) {
                videoFrame = frameData.toVideoFrame(textureHelper, this.mWidth, this.mHeight);
            } else {
                videoFrame = null;
            }

            if (videoFrame != null) {
                observer.onFrameCaptured(videoFrame);
                // Each frame is released as soon as onFrameCaptured returns.
                videoFrame.release();
                return true;
            }
        // 内存数据帧
        } else if (frameData.type == 3 ||
                frameData.type == 1) {
            // Memory frames are scaled only when a target size was set and differs from the frame.
            // For example, a 1280x720 target with a 640x360 frame calls toVideoFrame(1280, 720),
            // while a target of 0 keeps the frame's own size.
            if (mWidth != 0 && mHeight != 0 && (mWidth != frameData.width || mHeight != frameData.height)) {
                videoFrame = frameData.toVideoFrame(mWidth, mHeight);
            } else {
                videoFrame = frameData.toVideoFrame();
            }
            if (videoFrame != null) {
                observer.onFrameCaptured(videoFrame);
                videoFrame.release();
                return true;
            }
        } else {
            Logger.warn(TAG, "pushExternalVideoFrame ExtVideoFrame type is not available");
            return false;
        }
        return false;
    }

    /**
     * Creates the helper on first use. Otherwise it disposes and recreates the helper for a new
     * context or after a timeout, clearing frameTimedOut, and the same context without a timeout
     * reuses it. updateEgl10Helper follows the same rules.
     */
    private void updateEgl14Helper(EGLContext context) {
        if (textureHelper == null) {
            textureHelper = TextureHelper.create("EGL14TextureHelper", context);
            eglContext = context;
            Logger.debug(TAG, "create  egl14 texture helper");
        } else if (eglContext != context || frameTimedOut) {
            eglContext = context;
            textureHelper.dispose();
            textureHelper = TextureHelper.create("EGL14TextureHelper", context);
            frameTimedOut = false;
            Logger.debug(TAG, "update egl14Context");
        }
    }

    private void updateEgl10Helper(javax.microedition.khronos.egl.EGLContext context) {
        if (textureHelper == null) {
            textureHelper = TextureHelper.create("EGL10TextureHelper", context);
            eglContext = context;
            Logger.debug(TAG, "create  egl10 texture helper");
        } else if (eglContext != context || frameTimedOut) {
            eglContext = context;
            textureHelper.dispose();
            textureHelper = TextureHelper.create("EGL10TextureHelper", context);
            frameTimedOut = false;
            Logger.debug(TAG, "update egl10Context");
        }
    }
}
