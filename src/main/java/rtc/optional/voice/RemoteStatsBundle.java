/*
 * Groups one remote video stats object with one remote audio stats object in public fields.
 */
package rtc.optional.voice;

public class RemoteStatsBundle {
    public DownVideoStats video;

    public AudioDownStats audio;
}
