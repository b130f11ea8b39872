package rtc.optional.voice;

/**
 * Network quality event.
 */
public class NetworkQualityEvent {
    //User who gets this event
    public String user;

    // Receive network quality
    public int rxQuality;

    // Transmit network quality
    public int txQuality;

    /**
     * Note the argument order: transmit quality comes before receive quality.
     */
    public NetworkQualityEvent(String user, int txQuality, int rxQuality) {
        this.user = user;
        this.rxQuality = rxQuality;
        this.txQuality = txQuality;
    }

    @Override
    public String toString() {
        // No separators are written between fields.
        return "NetworkQualityEvent{" +
                "user='" + user + '\'' +
                "rxQuality='" + rxQuality + '\'' +
                "txQuality='" + txQuality + '\'' +
                '}';
    }
}
