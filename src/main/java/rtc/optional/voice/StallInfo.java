/*
 * Counts video stalls from the gaps between frame arrival times, compared against a long and a
 * short threshold. Each recorded frame measures the gap since the previous one. snapshot also
 * folds in the gap up to the current time, copies the pending totals into the public fields and
 * zeroes them for the next period. Both paths run under one lock.
 */
package rtc.optional.voice;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StallInfo {
    private static final String TAG = "StallInfo";
    private static final long LONG_STALL_THRESHOLD_MS = 500;
    private static final long SHORT_STALL_THRESHOLD_MS = 200;
    /**
     * Zero means no frame has been seen yet, so the first call records no stall.
     */
    private long lastFrameTimeMs = 0;
    public long stallTimeMs;
    public int longStallCount;
    public int shortStallCount;

    private int pendingLongStalls = 0;
    private int pendingShortStalls = 0;
    private long pendingStallTimeMs = 0;

    private final Lock lock = new ReentrantLock();

    // 记录收到Frame的时间
    public void recordFrameTime(long nowMs) {
        lock.lock();
        updateStalls(nowMs);
        lock.unlock();
    }

    public StallInfo snapshot() {
        long nowMs = System.currentTimeMillis();
        lock.lock();
        updateStalls(nowMs);
        // 拷贝统计的卡顿信息
        this.stallTimeMs = pendingStallTimeMs;
        this.longStallCount = pendingLongStalls;
        this.shortStallCount = pendingShortStalls;
        pendingLongStalls = 0;
        pendingShortStalls = 0;
        pendingStallTimeMs = 0;
        lock.unlock();
        // Returns this same object, so its public fields change again at the next snapshot.
        return this;
    }

    // 核算渲染帧之间的间隔, 统计长短卡顿的次数与总卡顿的时间
    private void updateStalls(long nowMs) {
        // 统计长卡顿
        if (lastFrameTimeMs != 0 && nowMs - lastFrameTimeMs > LONG_STALL_THRESHOLD_MS) {
            // A 700 ms gap adds one long stall and 700 ms of stall time here, then also one short
            // stall below since 700 > 200. Stall time grows only for long gaps.
            pendingLongStalls++;
            pendingStallTimeMs += (nowMs - lastFrameTimeMs);
        }
        Logger.log(TAG, String.format(Locale.US, "video stall appear: stall:%dms, summary_count:%d summary_time:%d", nowMs - lastFrameTimeMs, pendingLongStalls, pendingStallTimeMs));

        // 统计短卡顿次数
        if (lastFrameTimeMs != 0 && nowMs - lastFrameTimeMs > SHORT_STALL_THRESHOLD_MS) {
            pendingShortStalls++;
        }
        // snapshot also moves this mark, so the next frame's gap is measured from the snapshot
        // time.
        lastFrameTimeMs = nowMs;
    }
}
