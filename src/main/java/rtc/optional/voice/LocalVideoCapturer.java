/*
 * Captures local camera video through WebRTC's Camera1 API and feeds the frames to the observer
 * inherited from StreamCapturer. onStart disposes any previous capturer, picks the first device
 * matching the requested facing, initializes it on the SurfaceTextureHelper built in the
 * constructor, and starts capture at the requested size and rate; onStop, switchCamera and dispose
 * all act on that same capturer. mStarted records that a start was attempted and mIsRunning that
 * capture really began. frontFacing follows camera switches, so each camera event sent to
 * RtcStatsReporter carries the current side.
 */
package rtc.optional.voice;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

public class LocalVideoCapturer extends StreamCapturer {
    private static final String TAG = "LocalVideoCapturer";

    /**
     * Created once per instance in the constructor and shared by every capturer created in
     * onStart; released only in dispose.
     */
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoCapturer capturer = null;
    /**
     * Held weakly so this capturer does not keep the Context alive; once it has been collected,
     * onStart logs an error and returns without changing any state.
     */
    private WeakReference<Context> contextRef = null;
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = null;
    private boolean frontFacing = true;

    public LocalVideoCapturer(Context context, EglBase.Context eglContext) {
        this.contextRef = new WeakReference<>(context);
        surfaceTextureHelper = SurfaceTextureHelper.create("LocalCapturer", eglContext);
        initEventsHandler();
        pendingFrames = new ArrayList<>();
    }

    @Override
    public void onStart(int facing, CaptureParams videoParams) {
        if (contextRef == null || contextRef.get() == null) {
            Logger.error(TAG, "LocalVideoCapturer start error : Context is null");
            return;
        }

        // A restart replaces the old capturer rather than reusing it, and clears both flags first
        // so the new start begins from a clean state.
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
            mStarted = false;
            mIsRunning = false;

        }

        // Any facing other than 1 counts as back here, while createCapturer only matches 1 or 0;
        // facing 2, for example, gives frontFacing false and no capturer.
        frontFacing = facing == 1;
        capturer = createCapturer(facing);
        if (capturer != null) {
            capturer.initialize(surfaceTextureHelper, contextRef.get(), observer);
        }

        // mStarted is set even when no capturer could be created, whereas mIsRunning is set only
        // by a successful startCapture, so the two flags can differ.
        mStarted = true;
        mWidth = videoParams.getWidth();
        mHeight = videoParams.getHeight();
        startCapture(videoParams);
    }

    @Override
    public void onStop() {
        // Stopping needs all three: a capturer, a completed onStart and a running capture. If
        // stopCapture is interrupted, mIsRunning stays true.
        if (capturer == null || !mStarted || !mIsRunning) {
            return;
        }

        try {
            capturer.stopCapture();
            mIsRunning = false;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dispose() {
        // onStop runs before capturer.dispose so that a running capture is stopped first; onStop
        // itself returns at once when nothing is running.
        if (capturer != null) {
            onStop();
            capturer.dispose();
            capturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (pendingFrames != null) {
            pendingFrames.clear();
            pendingFrames = null;
        }
        mStarted = false;
        mIsRunning = false;
    }

    @Override
    public void switchCamera() {
        if (capturer == null || !mStarted) {
            return;
        }

        if (capturer instanceof CameraVideoCapturer) {
            // Flipped at once so switch errors report the expected side. The done callback then
            // overwrites it with the side actually reported, and an error flips it back.
            this.frontFacing = !frontFacing;
            ((CameraVideoCapturer)capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    LocalVideoCapturer.this.frontFacing = b;
                    RtcStatsReporter.reportCameraEvent("",
                            CameraEvents.cameraSwitchDoneEvent, b);
                }

                @Override
                public void onCameraSwitchError(String s) {
                    RtcStatsReporter.reportCameraEvent(s,
                            CameraEvents.cameraSwitchErrorEvent,
                            LocalVideoCapturer.this.frontFacing);
                    LocalVideoCapturer.this.frontFacing = !LocalVideoCapturer.this.frontFacing;
                }
            });
        }
    }

    /**
     * Camera frames reach the observer through the capturer initialized in onStart, so frames
     * pushed here are ignored.
     */
    @Override
    public void onFrame(VideoFrameData frameData) {

    }

    // 1 表示前置摄像头，0 表示后置摄像头
    @Override
    public int getFacing() {
        return frontFacing ? 1 : 0;
    }

    /**
     * Walks the device names in enumerator order and returns the first capturer created for a
     * matching device: facing 1 selects front-facing, 0 selects back-facing. A device whose
     * capturer comes back null is skipped. No match, or an IllegalArgumentException, gives null.
     * Camera1Enumerator(true) asks for frames captured to a texture.
     */
    private VideoCapturer createCapturer(int facing) {
        try {
            CameraEnumerator cameraEnumerator = new Camera1Enumerator(true);
            final String[] deviceNames = cameraEnumerator.getDeviceNames();

            for (String deviceName : deviceNames) {
                if (cameraEnumerator.isFrontFacing(deviceName) && facing == 1) {
                    VideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, cameraEventsHandler);

                    if (capturer != null) {
                        return capturer;
                    }
                }

                if (cameraEnumerator.isBackFacing(deviceName) && facing == 0) {
                    VideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, cameraEventsHandler);
                    if (capturer != null) {
                        return capturer;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "Create VideoCapture fail : " + e.getMessage());
        }
        return null;
    }

    /**
     * Width, height and frame rate go straight to the capturer. mIsRunning becomes true only when
     * startCapture returns without throwing; a null capturer leaves it false.
     */
    private void startCapture(@NonNull CaptureParams videoParams) {
        if (capturer == null) {
            return;
        }
        try {
            int width = videoParams.getWidth();
            int height = videoParams.getHeight();
            int fps = videoParams.getFrameRate();
            capturer.startCapture(width, height, fps);
            mIsRunning = true;
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "VideoCapture startCapture fail : " + e.getMessage());
        }
    }

    /**
     * Builds the handler only once, so every capturer created later receives this same instance.
     * Each callback reports its event with the side current at the time of the event.
     */
    private void initEventsHandler() {
        if (cameraEventsHandler != null) {
            return;
        }

        cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                RtcStatsReporter.reportCameraEvent(s,
                        CameraEvents.cameraErrorEvent,
                        LocalVideoCapturer.this.frontFacing);
                // A camera error always posts a camera-failed ErrorEvent for the local user,
                // "self".
                EventDispatcher.post(new ErrorEvent(ErrorEvent.ErrorType.ERROR_CAMERA_FAILED,
                        -1042,
                        "self",
                        s));
            }

            @Override
            public void onCameraDisconnected() {
                RtcStatsReporter.reportCameraEvent(null,
                        CameraEvents.cameraDisconnectedEvent,
                        LocalVideoCapturer.this.frontFacing);

                // A disconnect raises that error only while capture is running; after a stop it is
                // recorded in the stats alone.
                if (mIsRunning) {
                    EventDispatcher.post(new ErrorEvent(
                            ErrorEvent.ErrorType.ERROR_CAMERA_FAILED,
                            -1042,
                            "self",
                            "cameraDisconnected"));
                }
            }

            @Override
            public void onCameraFreezed(String s) {
                RtcStatsReporter.reportCameraEvent(s,
                        CameraEvents.cameraFreezedEvent,
                        LocalVideoCapturer.this.frontFacing);
            }

            @Override
            public void onCameraOpening(String s) {
                RtcStatsReporter.reportCameraEvent(s,
                        CameraEvents.cameraOpenEvent,
                        LocalVideoCapturer.this.frontFacing);
            }

            @Override
            public void onFirstFrameAvailable() {
                RtcStatsReporter.reportCameraEvent(null,
                        CameraEvents.firstFrameAvailableEvent,
                        LocalVideoCapturer.this.frontFacing);
            }

            @Override
            public void onCameraClosed() {
                RtcStatsReporter.reportCameraEvent(null,
                        CameraEvents.cameraClosedEvent,
                        LocalVideoCapturer.this.frontFacing);
            }

            @Override
            public void onCameraConfig(int width, int height, CameraEnumerationAndroid.CaptureFormat.FramerateRange framerate) {
                // FramerateRange values are frames per second times 1000, so a range of 15000 to
                // 30000 is logged as fpsMin:15 fpsMax:30.
                String extraInfo = String.format("width:%d height:%d fpsMin:%d fpsMax:%d",
                        width, height, framerate.min / 1000, framerate.max / 1000);
                RtcStatsReporter.reportCameraEvent(extraInfo,
                        CameraEvents.cameraConfigEvent,
                        LocalVideoCapturer.this.frontFacing);
            }
        };
    }
}
