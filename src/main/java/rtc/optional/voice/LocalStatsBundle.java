package rtc.optional.voice;

/**
 * Holds the uplink video and audio stats that StatsParser.parseLocal reads from one report.
 */
public class LocalStatsBundle {
    public UpVideoStats video;

    public AudioUpStats audio;
}
