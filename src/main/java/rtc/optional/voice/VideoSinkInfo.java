/*
 * Feeds video frames from either a local capturer or a remote track into one handler that reports
 * the first frame, counts every frame and forwards each to whatever render target is set. The sink
 * and the capturer observer both route into the same synchronized onFrame, so both paths share the
 * first-frame flag and the statistics. User, stream, screen and start time are read only when the
 * first frame arrives, so they must be set before then to reach the report.
 */
package rtc.optional.voice;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * One stream's way to the screen: frames from the capturer or the remote track go to the render
 * target; the first one is reported with its delay since the start time, and rendering is
 * counted.
 */
public class VideoSinkInfo {
    /**
     * Fixed at construction; it picks between the local and remote type for a stream that is not a
     * screen share.
     */
    private final boolean local;
    private volatile RenderTarget renderTarget;
    private String userId;
    private String streamId;
    private boolean screen;
    private long startTime;
    private boolean firstFrame = true;
    private RenderStatistics renderStatistics;

    private final VideoSink sink = this::onFrame;

    /**
     * Capture start and stop are ignored; only captured frames reach onFrame.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            onFrame(frame);
        }
    };

    public VideoSinkInfo(boolean local) {
        this.local = local;
    }

    private synchronized void onFrame(VideoFrame frame) {
        if (firstFrame) {
            firstFrame = false;
            // Screen wins over local, so a local screen share is reported as SCREEN_VIDEO, not
            // LOCAL_VIDEO.
            FirstFrameReportEvent.FrameType type = screen ? FirstFrameReportEvent.FrameType.SCREEN_VIDEO
                    : local ? FirstFrameReportEvent.FrameType.LOCAL_VIDEO : FirstFrameReportEvent.FrameType.REMOTE_VIDEO;
            // Elapsed is wall-clock time since setStartTime; for example, start 1000 and a first
            // frame at 1450 give 450 ms.
            EventDispatcher.post(FirstFrameReportEvent.builder(type).setUser(userId).setStream(streamId)
                    .setElapsed(System.currentTimeMillis() - startTime).build());
            renderStatistics = new RenderStatistics(userId);
            renderStatistics.setStreamId(streamId);
            renderStatistics.start();
        }
        renderStatistics.countFrame();
        // Read once into a local, since release may clear the volatile field between the null
        // check and the call.
        RenderTarget target = renderTarget;
        if (target != null) {
            target.onFrame(frame);
        }
    }

    public VideoSink getSink() {
        return sink;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setRenderTarget(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Clears the target, so later frames are still counted but no longer drawn; statistics exist
     * to stop only if a first frame created them.
     */
    public synchronized void release() {
        renderTarget = null;
        if (renderStatistics != null) {
            renderStatistics.stop();
        }
    }
}
