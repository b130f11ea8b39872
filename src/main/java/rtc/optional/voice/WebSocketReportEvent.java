/*
 * Reports a web socket event of one of four types for a room session. A builder takes the event
 * type, collects the other values through chained setters, and build() copies them into a new
 * event, filling in the current time when none was set.
 */
package rtc.optional.voice;

/**
 * Web socket report event.
 */
public class WebSocketReportEvent {
    public enum WebSocketEventType {
        CONNECTION_INTERRUPT,
        CONNECTION_LOST,
        RECONNECT,
        RECONNECTED;
    }

    // Web socket event type.
    public WebSocketEventType event = null;

    // Web socket room name.
    public String room = "";

    // Web socket session id.
    public String session = "";

    // Web socket exception message.
    public String message = "";

    // Event occured time.
    public long time = 0;

    // Web socket time elapse.
    public long elapse = 0;

    public static WebSocketReportEventBuilder builder(WebSocketEventType type) {
        return new WebSocketReportEventBuilder(type);
    }

    /**
     * Unlike the event's own fields, these have no initializers: room, session and message stay
     * null and time and elapse stay 0 until set, and build() passes the nulls through over the
     * event's empty defaults.
     */
    public static class WebSocketReportEventBuilder {
        public WebSocketEventType event;
        public String room;
        public String session;
        public String message;
        public long time;
        public long elapse;

        public WebSocketReportEventBuilder(WebSocketEventType type) {
            this.event = type;
        }

        public WebSocketReportEventBuilder setElapse(long elapse) {
            this.elapse = elapse;
            return this;
        }

        public WebSocketReportEventBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public WebSocketReportEventBuilder setTime(long time) {
            this.time = time;
            return this;
        }

        public WebSocketReportEventBuilder setRoom(String room) {
            this.room = room;
            return this;
        }

        public WebSocketReportEventBuilder setSession(String session) {
            this.session = session;
            return this;
        }

        /**
         * Each call makes a new event; with time unset, two calls can stamp different times.
         */
        public WebSocketReportEvent build() {
            WebSocketReportEvent event = new WebSocketReportEvent();
            // Zero means unset: no setTime call, or setTime(0), gives System.currentTimeMillis()
            // at build time, while setTime(1500) keeps 1500.
            event.time = time != 0 ? time : System.currentTimeMillis();
            event.elapse = elapse;
            event.message = message;
            event.room = room;
            event.session = session;
            event.event = this.event;
            return event;
        }
    }

    @Override
    public String toString() {
        return "WebSocketReportEvent{" +
                "event='" + event + '\'' +
                ", elapse=" + elapse +
                ", message='" + message + '\'' +
                ", room='" + room + '\'' +
                ", session='" + session + '\'' +
                ", time=" + time +
                '}';
    }
}
