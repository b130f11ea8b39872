/*
 * Describes one channel join or leave for monitoring. Callers start from builder(type), set the
 * fields they have through chained setters, and call build(), which hands every builder field to
 * the private constructor. The constructor also stamps time from System.currentTimeMillis(), so
 * the time reflects when build() ran, not when the setters were called.
 */
package rtc.optional.voice;

import java.util.List;

/**
 * Channel control event for monitor.
 */
public class ChannelControlEvent {
    // Event type.
    public ChannelEventType eventType;

    /**
     * Picks which of the two channel actions the event records; it is set once from the builder's
     * type.
     */
    public enum ChannelEventType {
        JOIN,
        LEAVE
    }

    // App id.
    public String appId;

    // Room name.
    public String room;

    // User id.
    public String user;

    // Session id.
    public String session;

    // Rtc token.
    public String token;

    // Supported codecs.
    public List<String> supportedCodecs;

    // Time stamp.
    public long time;

    // The config of record
    public TimeRecord config;

    /**
     * Private, so build() is the only way to make an instance; time is not a parameter, so a
     * caller cannot supply it.
     */
    private ChannelControlEvent(ChannelEventType eventType, String appId, String room, String user,
                                String session, String token, List<String> supportedCodecs, TimeRecord config) {
        this.eventType = eventType;
        this.appId = appId;
        this.room = room;
        this.user = user;
        this.session = session;
        this.token = token;
        this.supportedCodecs = supportedCodecs;
        this.config = config;
        this.time = System.currentTimeMillis();
    }

    /**
     * Entry point; the type is fixed here and the builder has no setter to change it later, though
     * its public field can still be assigned.
     */
    public static ChannelControlEventBuilder builder(ChannelEventType type) {
        return new ChannelControlEventBuilder(type);
    }

    /**
     * Channel control event builder.
     */
    public static class ChannelControlEventBuilder {
        /**
         * Builder strings default to empty so unset fields are never null; supportedCodecs and config stay
         * null unless set.
         */
        public ChannelEventType eventType = null;
        public String appId = "";
        public String room = "";
        public String user = "";
        public String session = "";
        public String token = "";
        public List<String> supportedCodecs = null;
        public TimeRecord config = null;

        public ChannelControlEventBuilder(ChannelEventType type) {
            this.eventType = type;
        }

        /**
         * Each setter assigns its field and returns the same builder so calls chain; passing null
         * replaces the empty-string default with null.
         */
        public ChannelControlEventBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public ChannelControlEventBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ChannelControlEventBuilder setRoom(String room) {
            this.room = room;
            return this;
        }

        public ChannelControlEventBuilder setUser(String user) {
            this.user = user;
            return this;
        }

        public ChannelControlEventBuilder setSession(String session) {
            this.session = session;
            return this;
        }

        /**
         * The list is stored by reference and not copied here or in the constructor, so later
         * edits to it show in any event already built.
         */
        public ChannelControlEventBuilder setSupportedCodecs(List<String> supportedCodecs) {
            this.supportedCodecs = supportedCodecs;
            return this;
        }

        public ChannelControlEventBuilder setConfig(TimeRecord config) {
            this.config = config;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new event with its own timestamp from
         * the current builder values.
         */
        public ChannelControlEvent build() {
            return new ChannelControlEvent(this.eventType, this.appId, this.room,
                    this.user, this.session, this.token, this.supportedCodecs, this.config);
        }
    }

    /**
     * Supported codecs and config are left out of this text.
     */
    @Override
    public String toString() {
        return "ChannelControlEvent{" +
                "eventType='" + eventType + '\'' +
                ", appId='" + appId + '\'' +
                ", room='" + room + '\'' +
                ", user='" + user + '\'' +
                ", session='" + session + '\'' +
                ", token='" + token + '\'' +
                ", time=" + time +
                '}';
    }
}
