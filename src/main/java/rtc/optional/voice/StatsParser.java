package rtc.optional.voice;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Reads a WebRTC stats report into the stats holders. Missing entries leave zeros; the bundles
 * and their parts are never null.
 */
public class StatsParser {

    private static long toLong(Object value) {
        // Any Number subtype converts, so members reported as Integer, Long, BigInteger or Double
        // all work. Fractions are truncated, so 29.97 becomes 29.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String kind(Map<String, Object> members) {
        // mediaType is preferred and "kind" is the fallback. With neither, the empty result makes
        // callers treat the entry as video.
        Object kind = members.get("mediaType");
        return text(kind != null ? kind : members.get("kind"));
    }

    /** Sender side: bytes, packets and frame rate sent, round-trip time and loss the peer reports. */
    public static LocalStatsBundle parseLocal(RTCStatsReport report) {
        LocalStatsBundle bundle = new LocalStatsBundle();
        bundle.video = new UpVideoStats();
        bundle.audio = new AudioUpStats();
        // When a report holds several entries of one kind, such as two outbound video streams,
        // later ones in map iteration order overwrite earlier ones.
        for (RTCStats stats : report.getStatsMap().values()) {
            Map<String, Object> m = stats.getMembers();
            boolean audio = WebRtcStatsNames.MEDIA_TYPE_AUDIO.equals(kind(m));
            switch (stats.getType()) {
                case WebRtcStatsNames.STATS_OUTBOUND_RTP:
                    if (audio) {
                        bundle.audio.bytesSent = toLong(m.get("bytesSent"));
                        bundle.audio.packetsSent = toLong(m.get("packetsSent"));
                    } else {
                        bundle.video.bytesSent = toLong(m.get("bytesSent"));
                        bundle.video.frameRateSent = toLong(m.get("framesPerSecond"));
                    }
                    break;
                case "remote-inbound-rtp":
                    // roundTripTime is in seconds and is stored as rounded milliseconds; 0.0453
                    // becomes 45.
                    long rtt = Math.round(toDouble(m.get("roundTripTime")) * 1000);
                    if (audio) {
                        bundle.audio.rtt = rtt;
                        // fractionLost is taken as the remote peer reports it, not computed from
                        // counters as in parseRemote.
                        bundle.audio.fractionLost = toDouble(m.get("fractionLost"));
                    } else {
                        bundle.video.rtt = rtt;
                        bundle.video.fractionLost = toDouble(m.get("fractionLost"));
                    }
                    break;
                case WebRtcStatsNames.STATS_TRACK:
                    // Only tracks with remoteSource explicitly false give the sent audio level. An
                    // entry without remoteSource is skipped, because Boolean.FALSE.equals(null) is
                    // false.
                    if (audio && Boolean.FALSE.equals(m.get("remoteSource"))) {
                        bundle.audio.audioLevel = toDouble(m.get("audioLevel"));
                    }
                    break;
                default:
                    break;
            }
        }
        return bundle;
    }

    /** Receiver side: bytes, loss (lost of all expected packets), jitter, frame size and rate. */
    public static RemoteStatsBundle parseRemote(RTCStatsReport report) {
        RemoteStatsBundle bundle = new RemoteStatsBundle();
        bundle.video = new DownVideoStats();
        bundle.audio = new AudioDownStats();
        for (RTCStats stats : report.getStatsMap().values()) {
            Map<String, Object> m = stats.getMembers();
            boolean audio = WebRtcStatsNames.MEDIA_TYPE_AUDIO.equals(kind(m));
            if (WebRtcStatsNames.STATS_INBOUND_RTP.equals(stats.getType())) {
                long received = toLong(m.get("packetsReceived"));
                long lost = toLong(m.get("packetsLost"));
                // Loss is lost over expected packets: 950 received and 50 lost give 50/1000 =
                // 0.05. When both counters are zero, the division is skipped and loss is 0.
                double fractionLost = received + lost > 0 ? (double) lost / (received + lost) : 0.0;
                if (audio) {
                    bundle.audio.bytesReceived = toLong(m.get("bytesReceived"));
                    bundle.audio.fractionLost = fractionLost;
                    // jitter arrives in seconds and is stored in milliseconds; 0.012 becomes 12.0.
                    bundle.audio.netJitter = toDouble(m.get("jitter")) * 1000;
                } else {
                    bundle.video.bytesReceived = toLong(m.get("bytesReceived"));
                    bundle.video.packetsReceived = received;
                    bundle.video.fractionLost = fractionLost;
                    bundle.video.netJitter = toDouble(m.get("jitter")) * 1000;
                    bundle.video.frameRateReceived = toLong(m.get("framesPerSecond"));
                    bundle.video.frameWidth = toLong(m.get("frameWidth"));
                    bundle.video.frameHeight = toLong(m.get("frameHeight"));
                }
            } else if (WebRtcStatsNames.STATS_TRACK.equals(stats.getType()) && audio
                    && Boolean.TRUE.equals(m.get("remoteSource"))) {
                // This mirrors parseLocal: only tracks explicitly marked as remote sources give
                // the received audio level.
                bundle.audio.audioLevel = toDouble(m.get("audioLevel"));
            }
        }
        return bundle;
    }

    public static CandidatePairInfo parseCandidatePair(RTCStats stats) {
        Map<String, Object> m = stats.getMembers();
        CandidatePairInfo info = new CandidatePairInfo();
        info.candidatePairId = stats.getId();
        info.localCandidateId = text(m.get("localCandidateId"));
        info.remoteCandidateId = text(m.get("remoteCandidateId"));
        info.candidateState = text(m.get("state"));
        // An absent nominated member counts as false.
        info.bestConnection = Boolean.TRUE.equals(m.get("nominated"));
        // writable works the other way round: only an explicit false marks the pair unwritable,
        // and an absent member counts as true.
        info.writableState = !Boolean.FALSE.equals(m.get("writable"));
        info.sentPingRequestsTotal = toLong(m.get("requestsSent"));
        info.sentPingResponses = toLong(m.get("responsesSent"));
        info.recvPingRequests = toLong(m.get("requestsReceived"));
        info.recvPingResponses = toLong(m.get("responsesReceived"));
        info.currentRoundTripTime = toDouble(m.get("currentRoundTripTime"));
        return info;
    }

    public static CandidateInfo parseCandidate(RTCStats stats) {
        Map<String, Object> m = stats.getMembers();
        // Only the local-candidate type is built as local; every other type, including remote
        // candidates, is built as non-local.
        CandidateInfo info = new CandidateInfo(WebRtcStatsNames.STATS_LOCAL_CANDIDATE.equals(stats.getType()));
        info.candidateId = stats.getId();
        // ip is preferred and address is the fallback, so reports using either member name fill
        // candidateIp.
        info.candidateIp = text(m.get("ip") != null ? m.get("ip") : m.get("address"));
        info.port = toLong(m.get("port"));
        info.protocol = text(m.get("protocol"));
        info.candidateType = text(m.get("candidateType"));
        info.priority = toLong(m.get("priority"));
        info.networkType = text(m.get("networkType"));
        return info;
    }

    /** The selected pair's connectivity-check counters. */
    public static void fillSelectedPairStats(RTCStats stats, TransportStats transportStats) {
        Map<String, Object> m = stats.getMembers();
        // requestsSent is stored as pingRequestsSinceFirstResponse here, whereas
        // parseCandidatePair stores it as sentPingRequestsTotal.
        transportStats.pingRequestsSinceFirstResponse = toLong(m.get("requestsSent"));
        transportStats.sentPingResponses = toLong(m.get("responsesSent"));
        transportStats.recvPingRequests = toLong(m.get("requestsReceived"));
        transportStats.recvPingResponses = toLong(m.get("responsesReceived"));
    }

    public static void fillTransportStats(RTCStats stats, TransportStats transportStats) {
        Map<String, Object> m = stats.getMembers();
        // Only the transport type is copied; other TransportStats fields keep their values.
        transportStats.transportType = text(m.get("transportType"));
    }
}
