package rtc.optional.voice;

/**
 * Keeps the last cumulative byte count per media kind, so each update turns the growth since the
 * previous call into a rate.
 */
public class BitrateEstimator
{
    private long lastVideoBytes;
    private long lastAudioBytes;
    private double videoBitrate;
    private double audioBitrate;
    
    public double getVideoBitrate() {
        return this.videoBitrate;
    }
    
    public double getAudioBitrate() {
        return this.audioBitrate;
    }
    
    /**
     * dataSize is a running total, not a delta; the first call measures against zero.
     */
    public double updateVideoBitrate(final long interval, final long dataSize) {
        this.videoBitrate = this.calculateBitrate(interval, dataSize, this.lastVideoBytes);
        this.lastVideoBytes = dataSize;
        return this.videoBitrate;
    }
    
    public double updateAudioBitrate(final long interval, final long dataSize) {
        this.audioBitrate = this.calculateBitrate(interval, dataSize, this.lastAudioBytes);
        this.lastAudioBytes = dataSize;
        return this.audioBitrate;
    }
    
    // Byte delta over an interval in milliseconds, converted to kbit/s; negative deltas count as zero.
    private double calculateBitrate(final long interval, final long dataSize, final long lastDataSize) {
        double bitrate = 0.0;
        if (interval != 0L) {
            final long sub = dataSize - lastDataSize;
            final long value = (sub >= 0L) ? sub : 0L;
            bitrate = value * 8.0 * 1000.0 / 1024.0 / interval;
        }
        return bitrate;
    }
}
