package rtc.optional.voice;

/**
 * This is a plain holder with no logic.
 */
public class StatsBundle2 {
    public DownVideoStats video;

    public AudioDownStats audio;
}
