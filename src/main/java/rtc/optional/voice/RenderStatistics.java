package rtc.optional.voice;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts rendered frames and reports an average render fps every REPORT_INTERVAL_MS for one
 * stream.
 */
public class RenderStatistics {
    private static final String TAG = "RenderStatistics";
    public static final int REPORT_INTERVAL_MS = 4 * 1000;
    // 渲染帧数
    public int frameCount = 0;
    // 用户id
    public String user = null;
    // 用户流id
    public String streamId = null;
    public boolean working = false;
    private ScheduledFuture<?> pendingReport;

    public RenderStatistics(String userId) {
        this.user = userId;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    // 开始统计信息
    public void start() {
        Logger.log(TAG, "start work");
        // Guards against scheduling a second report loop, which would double the reports and reset
        // frameCount too early; a report still queued from before a stop is cancelled for the same
        // reason.
        if (working) {
            return;
        }
        if (pendingReport != null) {
            pendingReport.cancel(false);
        }
        pendingReport = TaskScheduler.schedule(reportTask, REPORT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        working = true;
    }

    // 结束统计
    public void stop() {
        Logger.log(TAG, "stop work");
        // Only stops rescheduling; a report already queued still runs once more, unless start
        // comes first.
        working = false;
    }

    public static int getReportIntervalMs() {
        return REPORT_INTERVAL_MS;
    }

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Average over the interval: 100 frames in 4000 ms gives round(100 * 1000 / 4000) = 25
            // fps.
            int viewFps = Math.round(frameCount * 1000.0f / REPORT_INTERVAL_MS);
            Logger.log(TAG, "user: " + user + " streamId: " + streamId + " Render fps: " + viewFps);
            try {
                JSONObject renderFps = new JSONObject();
                renderFps.put("user", user);
                renderFps.put("streamId", streamId);
                renderFps.put("renderFps", viewFps);
                renderFps.put("media_type", "video");
                RtcStatsReporter.reportRenderStatistics(renderFps);
            } catch (JSONException ignored) {
            }
            // Reset after each report so the next one counts only its own interval.
            frameCount = 0;
            if (working) {
                pendingReport = TaskScheduler.schedule(this, REPORT_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }
    };

    // 收到一帧渲染数据
    public void countFrame() {
        // Increments through the scheduler so that frameCount is changed in the same place the
        // report task reads and resets it.
        TaskScheduler.post(() -> frameCount++);
    }
}
