/*
 * Tests the stats side of the voice engine: StatsParser on hand-built WebRTC stats reports, the
 * network-quality levels that RtcStreamStats posts, the values handed to the app's ReportSink, ICE
 * event keys under another locale, StreamStatsManager's gating on ICE state, and the periodic room
 * and render reporters. Reports are built from plain arrays by report and e, so each test states
 * exactly which members exist. Tests that install a ReportSink through EngineContext or register a
 * subscriber with EventDispatcher remove it in finally, since both are shared across tests. Where
 * values are derived, the expected numbers come from the inputs, e.g. seconds become milliseconds
 * and lost over total packets becomes a fraction.
 */
package rtc.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/** Reading stats reports, and the network quality levels drawn from them. */
@RunWith(RobolectricTestRunner.class)
public class MediaStatsTest {

    /**
     * Each entry is {type, id, name, value, ...}; pairs are read from index 2, e.g. e("track",
     * "t1", "kind", "audio") becomes a track stats object with id t1 and member kind = audio.
     * Entries are keyed by id in insertion order.
     */
    private static RTCStatsReport report(Object[]... entries) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (Object[] entry : entries) {
            Map<String, Object> members = new HashMap<>();
            for (int i = 2; i < entry.length; i += 2) {
                members.put((String) entry[i], entry[i + 1]);
            }
            stats.put((String) entry[1], new RTCStats((String) entry[0], (String) entry[1], members));
        }
        return new RTCStatsReport(stats);
    }

    /**
     * Only gathers its arguments into an array so that entries read compactly.
     */
    private static Object[] e(Object... typeIdMembers) {
        return typeIdMembers;
    }

    @Test
    public void fullReportParsesEachDirection() {
        RTCStatsReport sent = report(
                e("outbound-rtp", "o1", "mediaType", "audio", "bytesSent", BigInteger.valueOf(9200), "packetsSent", 100L),
                e("outbound-rtp", "o2", "mediaType", "video", "bytesSent", BigInteger.valueOf(50000), "framesPerSecond", 15.0),
                e("remote-inbound-rtp", "r1", "kind", "audio", "roundTripTime", 0.25, "fractionLost", 0.1),
                e("track", "t1", "kind", "audio", "audioLevel", 0.5, "remoteSource", false));
        LocalStatsBundle local = StatsParser.parseLocal(sent);
        assertEquals(9200, local.audio.bytesSent);
        assertEquals(100, local.audio.packetsSent);
        // roundTripTime is given in seconds: 0.25 s becomes an rtt of 250 ms.
        assertEquals(250, local.audio.rtt);
        assertEquals(0.1, local.audio.fractionLost, 1e-9);
        assertEquals(0.5, local.audio.audioLevel, 1e-9);
        assertEquals(50000, local.video.bytesSent);
        // A frame rate of 15.0 frames per second becomes the whole number 15.
        assertEquals(15, local.video.frameRateSent);

        RTCStatsReport received = report(
                e("inbound-rtp", "i1", "mediaType", "audio", "packetsReceived", 75L, "packetsLost", 25, "jitter", 0.02),
                e("inbound-rtp", "i2", "mediaType", "video", "bytesReceived", BigInteger.valueOf(7000),
                        "packetsReceived", 10L, "frameWidth", 640L, "frameHeight", 360L),
                e("track", "t2", "kind", "audio", "audioLevel", 0.25, "remoteSource", true));
        RemoteStatsBundle remote = StatsParser.parseRemote(received);
        // The fraction lost comes from the packet counts: 25 / (75 + 25) = 0.25.
        assertEquals(0.25, remote.audio.fractionLost, 1e-9);
        // A jitter of 0.02 s becomes 20.0 ms.
        assertEquals(20.0, remote.audio.netJitter, 1e-9);
        assertEquals(0.25, remote.audio.audioLevel, 1e-9);
        assertEquals(7000, remote.video.bytesReceived);
        assertEquals(640, remote.video.frameWidth);
        // The video entry has no loss members, so its fraction lost stays 0.
        assertEquals(0.0, remote.video.fractionLost, 0);
    }

    public static class Qualities {
        final BlockingQueue<NetworkQualityEvent> events = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(NetworkQualityEvent e) { events.add(e); }
    }

    @Test
    public void networkQualityLevelsFollowRttWhenSendingAndLossWhenReceiving() {
        Qualities qualities = new Qualities();
        EventDispatcher.register(qualities);
        try {
            RtcStreamStats sending = new RtcStreamStats().setLocal(true).setStreamUserId("u1").setStatsInterval(2000);
            // Each round-trip time should give the next level, 1 to 6; 0.199 s and 0.2 s fall on
            // either side of the first boundary.
            double[] rtts = {0.199, 0.2, 0.9, 1.5, 2.6, 3.5};
            for (int i = 0; i < rtts.length; i++) {
                sending.onStatsReport(report(e("remote-inbound-rtp", "r", "kind", "audio", "roundTripTime", rtts[i])));
                // poll does not wait, so the event must be queued before onStatsReport returns.
                NetworkQualityEvent q = qualities.events.poll();
                assertEquals("u1", q.user);
                assertEquals("rtt " + rtts[i], i + 1, q.txQuality);
                assertEquals(0, q.rxQuality);
            }

            RtcStreamStats receiving = new RtcStreamStats().setStreamUserId("u2").setStatsInterval(2000);
            // Each entry is lost out of 100 packets sent, e.g. 20 gives 80 received and 20 lost,
            // and should give levels 1 to 6 in order.
            long[] lostOfHundred = {1, 2, 20, 30, 50, 51};
            for (int i = 0; i < lostOfHundred.length; i++) {
                receiving.onStatsReport(report(e("inbound-rtp", "i", "mediaType", "audio",
                        "packetsReceived", 100 - lostOfHundred[i], "packetsLost", lostOfHundred[i])));
                NetworkQualityEvent q = qualities.events.poll();
                assertEquals("u2", q.user);
                assertEquals(0, q.txQuality);
                assertEquals("lost " + lostOfHundred[i], i + 1, q.rxQuality);
            }
        } finally {
            EventDispatcher.unregister(qualities);
        }
    }

    /** What the engine's internals hand to the app's report sink; stream stats from the test's own calls only. */
    public static class Sink extends ReportSink {
        final Thread owner = Thread.currentThread();
        final List<JSONObject> logs = new CopyOnWriteArrayList<>();
        final List<long[]> rooms = new CopyOnWriteArrayList<>();
        final List<Object> streams = new CopyOnWriteArrayList<>();

        void stream(Object stats) {
            if (Thread.currentThread() == owner) {
                streams.add(stats);
            }
        }

        @Override
        public void report(String type, JSONObject data) { logs.add(data); }

        /**
         * Each room report is kept as {totalSentBytes, audioSentKbps}.
         */
        @Override
        public void report(RoomStats stats) { rooms.add(new long[] {stats.totalSentBytes, stats.audioSentKbps}); }

        @Override
        public void onLocalAudioStats(LocalAudioStats stats) { stream(stats); }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) { stream(stats); }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) { stream(stats); }
    }

    @Test
    public void streamStatsGiveAudioBitrateFromBytesAndLossInPercent() {
        Sink sink = new Sink();
        EngineContext.setReportSink(sink);
        try {
            // 1 280 bytes in a 1 000 ms interval is 10 240 bits, which divided by 1 024 gives a
            // bitrate of 10.0; 25 of 100 packets lost gives a loss rate of 25.
            new RtcStreamStats().setStreamUserId("u4").setStatsInterval(1000).onStatsReport(report(
                    e("inbound-rtp", "i1", "mediaType", "audio", "bytesReceived", BigInteger.valueOf(1280),
                            "packetsReceived", 75L, "packetsLost", 25),
                    e("inbound-rtp", "i2", "mediaType", "video", "packetsReceived", 90L, "packetsLost", 10)));
            // A fraction lost of 0.2 from the remote side is reported as a loss rate of 20.
            new RtcStreamStats().setLocal(true).setStreamUserId("u4").setStatsInterval(1000).onStatsReport(report(
                    e("remote-inbound-rtp", "r1", "kind", "audio", "roundTripTime", 0.1, "fractionLost", 0.2)));
            // The remote stream reports video before audio, and the local call comes last.
            ReportSink.RemoteVideoStats video = (ReportSink.RemoteVideoStats) sink.streams.get(0);
            ReportSink.RemoteAudioStats audio = (ReportSink.RemoteAudioStats) sink.streams.get(1);
            ReportSink.LocalAudioStats local = (ReportSink.LocalAudioStats) sink.streams.get(2);
            assertEquals(10.0, audio.bitrate, 1e-6);
            assertEquals(25, audio.lossRate);
            assertEquals(10, video.lossRate);
            assertEquals(20, local.lossRate);
        } finally {
            EngineContext.setReportSink(null);
        }
    }

    @Test
    public void eventKeyIsTheSameUnderATurkishLocale() throws Exception {
        Sink sink = new Sink();
        Locale locale = Locale.getDefault();
        EngineContext.setReportSink(sink);
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            RtcStatsReporter.reportIceEvent(0, "", "pc-tr", "s1", "u1", "up", 10);
            for (JSONObject log : sink.logs) {
                // Logs are matched by their session id so that reports from other sources are
                // skipped.
                if ("pc-tr".equals(log.optString("pc_session_id"))) {
                    assertEquals("rtc_ice", log.getString("event_key"));
                    return;
                }
            }
            fail("no report");
        } finally {
            Locale.setDefault(locale);
            EngineContext.setReportSink(null);
        }
    }

    @Test
    public void streamReportsComeOnceConnectedAfterSamplesTakenWhileChecking() {
        StreamStatsManager manager = new StreamStatsManager();
        // An empty report only sets the user and interval on the stats holder.
        manager.getStreamStats().setStreamUserId("u5").setStatsInterval(2000).onStatsReport(report());
        manager.setIceState(PeerConnection.IceConnectionState.CHECKING);
        JSONArray reports = new JSONArray();
        JSONArray samples = new JSONArray();
        // Four samples are collected while ICE is still checking, and fillStats runs after each
        // one.
        for (int i = 0; i < 4; i++) {
            manager.getSampler().collect(report(e("local-candidate", "l"), e("remote-candidate", "r"),
                    e("candidate-pair", "p")).getStatsMap());
            manager.fillStats(reports, samples);
        }
        manager.setIceState(PeerConnection.IceConnectionState.CONNECTED);
        manager.fillStats(reports, samples);
        // All four samples are kept, and the stream reports appear only after the state becomes
        // connected.
        assertEquals(4, samples.length());
        assertEquals(2, reports.length());
    }

    @Test
    public void statsLoopsRestartedWithinAnIntervalReportOnce() throws Exception {
        Sink sink = new Sink();
        EngineContext.setReportSink(sink);
        try {
            StatsCollector room = new StatsCollector();
            RenderStatistics render = new RenderStatistics("render-user");
            room.start();
            render.start();
            Thread.sleep(1000);
            room.reset();
            render.stop();
            CountDownLatch resetDone = new CountDownLatch(1);
            // The latch is counted down by a task run through ThreadUtil, so the test waits for
            // that task before restarting the loops.
            ThreadUtil.execute(resetDone::countDown);
            resetDone.await();
            room.start();
            render.start();
            // A long session: the sent counter is past 2 GB.
            RTCStatsReport sent = report(e("outbound-rtp", "o", "mediaType", "audio",
                    "bytesSent", BigInteger.valueOf(3_000_000_000L)));
            // 23 rounds of 200 ms give about 4.6 s of reports since the restart.
            for (int i = 0; i < 23; i++) {
                room.onStatsReport(sent, "u6", "s6");
                Thread.sleep(200);
            }
            int rooms = 0;
            for (long[] r : sink.rooms) {
                if (r[0] == 3_000_000_000L) {
                    // The first report covers 3 000 000 000 bytes over 2 s: 3e9 × 8 / 1 024 / 2 =
                    // 11 718 750 kbps. Later reports see an unchanged counter and give 0.
                    assertEquals(rooms == 0 ? 11_718_750 : 0, r[1]);
                    rooms++;
                }
            }
            int renders = 0;
            for (JSONObject log : sink.logs) {
                if ("rtc_render_statistics".equals(log.getString("event_key"))
                        && "render-user".equals(log.optString("user"))) {
                    renders++;
                }
            }
            // One room report per 2 s and one render report per 4 s since the restart.
            assertEquals(2, rooms);
            assertEquals(1, renders);
        } finally {
            EngineContext.setReportSink(null);
        }
    }
}
