package rtc.optional.voice;

/**
 * Holds one selected-pair entry and one track-info entry together.
 */
public class StatsBundle {
    public UpVideoStats video;

    public AudioUpStats audio;
}
