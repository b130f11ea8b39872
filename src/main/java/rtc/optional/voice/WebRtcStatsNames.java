/*
 * Constants for media kinds, the stream labels used here, and the WebRTC stats type strings
 * (transport, inbound-rtp, outbound-rtp, track, candidate-pair, local-candidate and
 * remote-candidate). These strings are used to pick entries out of a stats report.
 */
package rtc.optional.voice;

public class WebRtcStatsNames {

    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_VIDEO = "video";

    public static final String VIDEO_STREAM_LABEL = "ARDAMSv0";
    public static final String AUDIO_STREAM_LABEL = "ARDAMSa0";

    public static final String STATS_TRANSPORT = "transport";
    public static final String STATS_INBOUND_RTP = "inbound-rtp";
    public static final String STATS_OUTBOUND_RTP = "outbound-rtp";
    public static final String STATS_TRACK = "track";
    public static final String STATS_CANDIDATE_PAIR = "candidate-pair";

    public static final String STATS_LOCAL_CANDIDATE = "local-candidate";
    public static final String STATS_REMOTE_CANDIDATE = "remote-candidate";
}
