/*
 * Common base for video capturers. Subclasses implement the start, stop, switch and push hooks and
 * send every frame they produce through the shared observer field. That observer passes each frame
 * to a target CapturerObserver, to every added VideoSink and to an optional VideoFrameSink; muting
 * withholds frames only from the target. The target, the mute flag and the frame sink are volatile
 * and the sink list is copy-on-write, so capture threads can deliver frames while other threads
 * reattach observers or add sinks.
 */
package rtc.optional.voice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Base of the capturers. Subclasses hand their frames to {@link #observer}, which forwards them to
 * the attached session's observer (unless video is muted), to the added sinks and to the frame
 * sink.
 */
public abstract class StreamCapturer {
    protected boolean mIsRunning;
    protected boolean mStarted;
    protected int mWidth;
    protected int mHeight;
    protected List<VideoFrame> pendingFrames;

    private volatile CapturerObserver target;
    private volatile boolean muted;
    private volatile VideoFrameSink frameSink;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    protected final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            // The volatile target is read once into a local, so a concurrent setObserver or
            // release cannot null it between the check and the call.
            CapturerObserver t = target;
            if (t != null) {
                t.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            CapturerObserver t = target;
            if (t != null) {
                t.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            CapturerObserver t = target;
            // Muting stops frames only to the target; added sinks and the frame sink still receive
            // them.
            if (t != null && !muted) {
                t.onFrameCaptured(frame);
            }
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
            VideoFrameSink s = frameSink;
            if (s != null) {
                s.onFrame(frame);
            }
        }
    };

    public abstract void onStart(int facing, CaptureParams params);

    public abstract void onStop();

    public abstract void dispose();

    public abstract void switchCamera();

    public abstract void onFrame(VideoFrameData frameData);

    public abstract int getFacing();

    public void startCapture(int facing, CaptureParams params) {
        onStart(facing, params);
    }

    public void stopCapture() {
        onStop();
    }

    public void release() {
        // dispose runs before the target is cleared, so callbacks raised during disposal still
        // reach the observer. The frame sink is not cleared here.
        dispose();
        target = null;
        sinks.clear();
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void setFrameSink(VideoFrameSink sink) {
        frameSink = sink;
    }

    public void setObserver(CapturerObserver observer) {
        target = observer;
    }

    public void attachObserver(CapturerObserver observer, boolean muted) {
        // muted is written before the volatile target. A thread that reads the new target
        // therefore also sees the new mute state; the same order holds in setVideoMuted.
        this.muted = muted;
        target = observer;
    }

    public void setVideoMuted(CapturerObserver observer, boolean muted) {
        this.muted = muted;
        target = observer;
    }
}
