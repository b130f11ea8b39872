package rtc.optional.voice;

/**
 * Stream attributes changed report event.
 */
public class StreamAttributesChangedReportEvent {
    // Event type.
    public StreamAttributeType eventType;

    /**
     * Stream attribute event type.
     */
    public enum StreamAttributeType {
        ENABLE_LOCAL_AUDIO,  // Enable/disable local audio.
        ENABLE_LOCAL_VIDEO,  // Enable/disable local video.
        MUTE_AUDIO,          // Mute/unmute audio.
        MUTE_VIDEO;          // Mute/unmute video.
    }

    // Which user the report is from.
    public  String user;

    // Whether it's enabled or disabled.
    public boolean enabled;

    /**
     * The enabled flag means enabled or unmuted, depending on the type.
     */
    public StreamAttributesChangedReportEvent(StreamAttributeType type, String user, boolean enabled) {
        this.eventType = type;
        this.user = user;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "StreamAttributesChangedReportEvent{" +
                "user='" + user + '\'' +
                ", eventType='" + eventType + '\'' +
                ", isEnable='" + enabled + '\'' +
                '}';
    }
}
