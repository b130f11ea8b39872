/*
 * Turns WebRTC stats reports into periodic room statistics for the ReportSink. onStatsReport notes
 * the reporting user and records the cumulative byte counters of inbound and outbound RTP entries
 * per stream and media kind. Every 2 seconds collectStats sums them, derives totals and kbps from
 * the change since the previous published tick, hands the RoomStats to the sink and forgets the
 * active users. Each stream keeps a list of counter segments: reports overwrite the last one and
 * resetUserBytes starts a new one, so totals survive a counter restart. start, reset,
 * onStatsReport and resetUserBytes post their work through ThreadUtil.execute.
 */
package rtc.optional.voice;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class StatsCollector {
    private static final int REPORT_INTERVAL_SECONDS = 2;
    private boolean running = false;
    private long startTime;
    private ScheduledFuture<?> nextTick;
    /**
     * Reused for every report and reset before each fill, so the sink receives the same object
     * each time.
     */
    private ReportSink.RoomStats stats = new ReportSink.RoomStats();
    /**
     * Users seen in reports since the last published tick; while the set is empty, a tick
     * publishes nothing.
     */
    private Set<String> activeUsers = new HashSet<>();
    
    // 媒体流字节统计

    private Map<String, ArrayList<Long>> videoBytesSent = new HashMap<>();
    /**
     * Keyed by streamId, each list holds one cumulative byte count per counter segment; summing
     * the list gives the stream's total across segments.
     */
    private Map<String, ArrayList<Long>> audioBytesSent = new HashMap<>();
    private Map<String, ArrayList<Long>> videoBytesReceived = new HashMap<>();
    private Map<String, ArrayList<Long>> audioBytesReceived = new HashMap<>();

    /**
     * Totals at the last published tick, subtracted from the new sums to get the rates.
     */
    private long lastTotalSent;
    private long lastTotalReceived;
    private long lastVideoSent;
    private long lastAudioSent;

    private long lastVideoReceived;
    private long lastAudioReceived;

    public void start() {
        if (running) return;

        // running and startTime are set inside the task, and the first collection runs 2 seconds
        // later. A tick still queued from before a reset is cancelled, so only one chain runs.
        ThreadUtil.execute(() -> {
            if (nextTick != null) nextTick.cancel(false);
            running = true;
            startTime = System.currentTimeMillis();
            nextTick = ThreadUtil.schedule(this::collectStats, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);

        });
    }

    /**
     * Stops the tick chain at its next run and zeroes the stats, byte maps and previous totals;
     * activeUsers is not cleared here.
     */
    public void reset() {
        ThreadUtil.execute(() -> {
            running = false;
            startTime = 0;

            this.stats.reset();

            videoBytesSent.clear();
            audioBytesSent.clear();
            videoBytesReceived.clear();
            audioBytesReceived.clear();

            lastTotalSent = 0;
            lastTotalReceived = 0;
            lastTotalReceived = 0;
            lastVideoSent = 0;
            lastAudioSent = 0;
            lastVideoReceived = 0;
            lastAudioReceived = 0;
        });
    }

    /**
     * Once running is false, a tick does nothing, not even reschedule.
     */
    private void collectStats() {
        if (!running) return;

        if (!this.activeUsers.isEmpty()) {
            stats.reset();

            // Elapsed time rounded to the nearest second: 2499 ms gives 2 and 2500 ms gives 3.
            stats.durationSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000d + .5d);
            stats.userCount = activeUsers.size();

            long sentBytes = 0;
            long audioSentBytes = 0;
            long receivedBytes = 0;
            long receivedAudioBytes = 0;

            for (Map.Entry<String, ArrayList<Long>> entry : videoBytesSent.entrySet()) {
                ArrayList<Long> bytes = entry.getValue();
                for (Long item : bytes) {
                    sentBytes += item;
                }
            }

            for (Map.Entry<String, ArrayList<Long>> entry : audioBytesSent.entrySet()) {
                ArrayList<Long> bytes = entry.getValue();
                for (Long item : bytes) {
                    audioSentBytes += item;
                }
            }

            for (Map.Entry<String, ArrayList<Long>> entry : videoBytesReceived.entrySet()) {
                ArrayList<Long> bytes = entry.getValue();
                for (Long item : bytes) {
                    receivedBytes += item;
                }
            }

            for (Map.Entry<String, ArrayList<Long>> entry : audioBytesReceived.entrySet()) {
                ArrayList<Long> bytes = entry.getValue();
                for (Long item : bytes) {
                    receivedAudioBytes += item;
                }
            }

            stats.totalSentBytes = sentBytes + audioSentBytes;
            stats.totalReceivedBytes = receivedBytes + receivedAudioBytes;
            // Each rate is the byte change times 8, divided by 1024 and by the 2 s interval in
            // integer math, so 512000 new bytes give 512000*8/1024/2 = 2000 kbps. Skipped ticks do
            // not update the previous totals, so the next change covers every byte since the last
            // published tick.
            stats.sentKbps = (int) ((sentBytes + audioSentBytes - lastTotalSent) * 8 / 1024 / REPORT_INTERVAL_SECONDS);
            stats.receivedKbps = (int) ((receivedBytes + receivedAudioBytes - lastTotalReceived) * 8 / 1024 / REPORT_INTERVAL_SECONDS);
            stats.videoReceivedKbps = (int) ((receivedBytes - lastVideoReceived) * 8 / 1024 / REPORT_INTERVAL_SECONDS);
            stats.audioReceivedKbps = (int) ((receivedAudioBytes - lastAudioReceived) * 8 / 1024 / REPORT_INTERVAL_SECONDS);
            stats.videoSentKbps = (int) ((sentBytes - lastVideoSent) * 8 / 1024 / REPORT_INTERVAL_SECONDS);
            stats.audioSentKbps = (int) ((audioSentBytes - lastAudioSent) * 8 / 1024 / REPORT_INTERVAL_SECONDS);


            // Without a sink the stats are computed but not reported, and the previous totals are
            // still updated.
            ReportSink sink = ReportSinkProvider.getReportSink();

            if (sink != null) {
                sink.report(stats);
            }

            lastTotalSent = sentBytes + audioSentBytes;
            lastTotalReceived = receivedBytes + receivedAudioBytes;
            lastVideoSent = sentBytes;
            lastAudioSent = audioSentBytes;
            lastAudioReceived = receivedAudioBytes;
            lastVideoReceived = receivedBytes;

            // After clearing, the next tick reports only if stats arrive in between.
            activeUsers.clear();
        }

        // Reschedules itself even on skipped ticks. The chain ends when running is false at a
        // tick, or when start() cancels its queued tick.
        nextTick = ThreadUtil.schedule(this::collectStats, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void onStatsReport(RTCStatsReport report, String uid, String streamId) {
        ThreadUtil.execute(() -> {
            activeUsers.add(uid);
            // Only inbound-rtp and outbound-rtp entries are used; other types in the report are
            // ignored.
            for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                RTCStats stats = entry.getValue();

                switch (stats.getType()) {

                    case "inbound-rtp":
                        recordReceivedBytes(stats, streamId);
                        break;
                    case "outbound-rtp":
                        recordSentBytes(stats, streamId);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Appends a 0 segment to each map that already tracks the stream, so the next report fills a
     * new segment instead of overwriting the old total. For example, [5000] becomes [5000, 0], and
     * a report of 300 then makes it [5000, 300], which sums to 5300.
     */
    public void resetUserBytes(String uid, String streamId) {
        ThreadUtil.execute(() -> {
            String key = streamId + "-" + System.currentTimeMillis();
            if (videoBytesSent.containsKey(streamId)) {
                videoBytesSent.get(streamId).add((long) 0);
            }
            if (videoBytesReceived.containsKey(streamId)) {
                videoBytesReceived.get(streamId).add((long) 0);
            }
            if (audioBytesSent.containsKey(streamId)) {
                audioBytesSent.get(streamId).add((long) 0);
            }
            if (audioBytesReceived.containsKey(streamId)) {
                audioBytesReceived.get(streamId).add((long) 0);
            }
        });
    }

    /**
     Record sent video and audio bytes.
     @param report rtc stats report
     */
    private void recordSentBytes(RTCStats report, String streamId) {
        // mediaType selects the map, and entries that are neither video nor audio are ignored;
        // bytesSent is read as a BigInteger.
        Map<String, Object> members = report.getMembers();
        String type = (String) members.get("mediaType");
        if ("video".equals(type)) {
            long bytesSent = ((BigInteger) members.get("bytesSent")).longValue();
            ArrayList<Long> before = videoBytesSent.get(streamId);
            if (before == null) {
                before = new ArrayList<>();
            }
            // Drops the last segment's old value so the new cumulative counter replaces it rather
            // than adding to it: [5000, 200] with a report of 300 becomes [5000, 300].
            if (before.size() > 0) {
                before.remove(before.size() - 1);
            }
            before.add(bytesSent);
            videoBytesSent.put(streamId, before);
        } else if ("audio".equals(type)) {
            long bytesSent = ((BigInteger) members.get("bytesSent")).longValue();
            ArrayList<Long> before = audioBytesSent.get(streamId);
            if (before == null) {
                before = new ArrayList<>();
            }
            if (before.size() > 0) {
                before.remove(before.size() - 1);
            }
            before.add(bytesSent);
            audioBytesSent.put(streamId, before);
        }
    }

    /**
     Record received video and audio bytes.
     @param report rtc stats report
     */
    private void recordReceivedBytes(RTCStats report, String streamId) {
        // Mirrors recordSentBytes for bytesReceived, writing into the received maps with the same
        // replace-last-segment rule.
        Map<String, Object> members = report.getMembers();
        String type = (String) members.get("mediaType");
        if ("video".equals(type)) {
            long bytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
            ArrayList<Long> before = videoBytesReceived.get(streamId);
            if (before == null) {
                before = new ArrayList<>();
            }

            if (before.size() > 0) {
                before.remove(before.size() - 1);
            }
            before.add(bytesReceived);
            videoBytesReceived.put(streamId, before);
        } else if ("audio".equals(type)) {
            long bytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
            ArrayList<Long> before = audioBytesReceived.get(streamId);
            if (before == null) {
                before = new ArrayList<>();
            }

            if (before.size() > 0) {
                before.remove(before.size() - 1);
            }
            before.add(bytesReceived);
            audioBytesReceived.put(streamId, before);
        }
    }
}
