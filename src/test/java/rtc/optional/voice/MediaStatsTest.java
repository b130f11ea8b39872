package rtc.optional.voice;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/** Reading stats reports, and the network quality levels drawn from them. */
@RunWith(RobolectricTestRunner.class)
public class MediaStatsTest {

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
        StatsBundle local = StatsParser.parseLocal(sent);
        assertEquals(9200, local.audio.bytesSent);
        assertEquals(100, local.audio.packetsSent);
        assertEquals(250, local.audio.rtt);
        assertEquals(0.1, local.audio.fractionLost, 1e-9);
        assertEquals(0.5, local.audio.audioLevel, 1e-9);
        assertEquals(50000, local.video.bytesSent);
        assertEquals(15, local.video.frameRateSent);

        RTCStatsReport received = report(
                e("inbound-rtp", "i1", "mediaType", "audio", "packetsReceived", 75L, "packetsLost", 25, "jitter", 0.02),
                e("inbound-rtp", "i2", "mediaType", "video", "bytesReceived", BigInteger.valueOf(7000),
                        "packetsReceived", 10L, "frameWidth", 640L, "frameHeight", 360L),
                e("track", "t2", "kind", "audio", "audioLevel", 0.25, "remoteSource", true));
        StatsBundle2 remote = StatsParser.parseRemote(received);
        assertEquals(0.25, remote.audio.fractionLost, 1e-9);
        assertEquals(20.0, remote.audio.netJitter, 1e-9);
        assertEquals(0.25, remote.audio.audioLevel, 1e-9);
        assertEquals(7000, remote.video.bytesReceived);
        assertEquals(640, remote.video.frameWidth);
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
            double[] rtts = {0.199, 0.2, 0.9, 1.5, 2.6, 3.5};
            for (int i = 0; i < rtts.length; i++) {
                sending.onStatsReport(report(e("remote-inbound-rtp", "r", "kind", "audio", "roundTripTime", rtts[i])));
                NetworkQualityEvent q = qualities.events.poll();
                assertEquals("u1", q.user);
                assertEquals("rtt " + rtts[i], i + 1, q.txQuality);
                assertEquals(0, q.rxQuality);
            }

            RtcStreamStats receiving = new RtcStreamStats().setStreamUserId("u2").setStatsInterval(2000);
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
}
