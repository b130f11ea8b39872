/*
 * Describes a change to one stream's state, built through a builder that fixes the state type up
 * front. The builder's fields are private, so its chained setters are the only way to fill them,
 * and build() copies every value into a fresh event. An event made with the implicit constructor
 * instead of the builder starts with null strings rather than the builder's empty-string defaults.
 */
package rtc.optional.voice;

/**
 * Stream state changed report event.
 */
public class StreamStateChangedReportEvent {
    /**
     * Stream state type.
     */
    public enum StreamStateType {
        REMOVE,      // Remove a stream.
        ADD,         // Add a stream.
        SUBSCRIBED,  // Subscribe a stream.
        SIZE;
    }

    // Stream state type.
    public StreamStateType eventType;

    // User who the event is for.
    public String user;

    // Room name.
    public String room;

    // Session id.
    public String session;

    // Subscribed stream id.
    public String streamId;

    // Byte stream info.
    public ByteStreamInfo byteStream;

    // Current subscribe stream state.
    public SubscribeState subscribeState;

    // Current subscribe config info.
    public SubConfigInfo subConfigInfo;

    // Whether the stream is a screen stream.
    public boolean isScreen;

    // Current frame width.
    public int width;

    // Current frame height.
    public int height;

    // Current frame rotation.
    public int rotation;

    /**
     * Starts a builder with the state type fixed; nothing in the builder changes it later.
     */
    public static StreamStateReportEventBuilder builder(StreamStateType type) {
        return new StreamStateReportEventBuilder(type);
    }

    public static class StreamStateReportEventBuilder {
        /**
         * Strings default to empty and the object fields to null, so a report built without
         * setters has no null strings unless a setter passed null.
         */
        private StreamStateType eventType;
        private String user = "";
        private String room = "";
        private String session = "";
        private String streamId = "";
        private ByteStreamInfo byteStream = null;
        private SubscribeState subscribeState = null;
        private SubConfigInfo subConfigInfo = null;
        private boolean isScreen = false;
        /**
         * Width, height and rotation default to 0 when their setters are never called.
         */
        private int width;
        private int height;
        private int rotation;

        public StreamStateReportEventBuilder(StreamStateType type) {
            this.eventType = type;
        }

        public StreamStateReportEventBuilder setUser(String user) {
            this.user = user;
            return this;
        }

        public StreamStateReportEventBuilder setRoom(String room) {
            this.room = room;
            return this;
        }

        public StreamStateReportEventBuilder setSession(String session) {
            this.session = session;
            return this;
        }

        public StreamStateReportEventBuilder setStreamId(String streamId) {
            this.streamId = streamId;
            return this;
        }

        /**
         * Marks the stream as a screen stream; it defaults to false.
         */
        public StreamStateReportEventBuilder setScreen(boolean isScreen) {
            this.isScreen = isScreen;
            return this;
        }

        /**
         * The byte stream, subscribe state and config objects are stored by reference and shared
         * with the built event, not copied.
         */
        public StreamStateReportEventBuilder setByteStream(ByteStreamInfo byteStream) {
            this.byteStream = byteStream;
            return this;
        }

        public StreamStateReportEventBuilder setSubscribeState(SubscribeState state) {
            this.subscribeState = state;
            return this;
        }

        public StreamStateReportEventBuilder setSubConfigInfo(SubConfigInfo info) {
            this.subConfigInfo = info;
            return this;
        }

        /**
         * No range check is made: any int is kept as given.
         */
        public StreamStateReportEventBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public StreamStateReportEventBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public StreamStateReportEventBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /**
         * Each call returns a new event; later setter calls do not touch events already built,
         * though the shared object fields can still change under them.
         */
        public StreamStateChangedReportEvent build() {
            StreamStateChangedReportEvent event = new StreamStateChangedReportEvent();
            event.eventType = this.eventType;
            event.user = this.user;
            event.room = this.room;
            event.session = this.session;
            event.streamId = this.streamId;
            event.isScreen = this.isScreen;
            event.byteStream = this.byteStream;
            event.subscribeState = this.subscribeState;
            event.subConfigInfo = this.subConfigInfo;
            event.width = this.width;
            event.height = this.height;
            event.rotation = this.rotation;
            return event;
        }
    }

    /**
     * Nested objects print through their own toString, and unset ones print as null.
     */
    @Override
    public String toString() {
        return "StreamStateChangedReportEvent{" +
                "eventType=" + eventType +
                ", user='" + user + '\'' +
                ", room='" + room + '\'' +
                ", session='" + session + '\'' +
                ", streamId='" + streamId + '\'' +
                ", byteStream=" + byteStream +
                ", subscribeState=" + subscribeState +
                ", subConfigInfo=" + subConfigInfo +
                ", isScreen=" + isScreen +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                '}';
    }
}
