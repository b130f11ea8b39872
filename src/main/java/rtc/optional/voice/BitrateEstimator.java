package rtc.optional.voice;

/**
 * Keeps the last cumulative byte count per direction, so each update turns the growth since the
 * previous call into a rate.
 */
public class BitrateEstimator
{
    private long lastSendBytes;
    private long lastRecvBytes;
    private double sendBitrate;
    private double recvBitrate;
    
    public double getSendBitrate() {
        return this.sendBitrate;
    }
    
    public double getRecvBitrate() {
        return this.recvBitrate;
    }
    
    /**
     * dataSize is a running total, not a delta; the first call measures against zero.
     */
    public double updateSendBitrate(final long interval, final long dataSize) {
        this.sendBitrate = this.calculateBitrate(interval, dataSize, this.lastSendBytes);
        this.lastSendBytes = dataSize;
        return this.sendBitrate;
    }
    
    public double updateRecvBitrate(final long interval, final long dataSize) {
        this.recvBitrate = this.calculateBitrate(interval, dataSize, this.lastRecvBytes);
        this.lastRecvBytes = dataSize;
        return this.recvBitrate;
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
