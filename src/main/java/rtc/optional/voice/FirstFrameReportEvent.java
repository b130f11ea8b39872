/*
 * Reports the first audio, video or screen frame for a user's stream. A builder takes the frame
 * type up front, collects user, stream, size and delay through chained setters, and build() copies
 * each value into a new event.
 */
package rtc.optional.voice;

/**
 * The first frame report.
 */
public class FirstFrameReportEvent {
    /**
     * First frame type.
     */
    public enum FrameType {
        LOCAL_AUDIO,
        REMOTE_AUDIO,
        LOCAL_VIDEO,
        REMOTE_VIDEO,
        SCREEN_VIDEO;
    }

    // First frame type.
    public FrameType frameType = null;

    // report stream from.
    public String user = "";

    // report stream.
    public String stream = "";

    // video width
    public int width = 0;

    // video height
    public int height = 0;

    // first frame delay
    public long elapsed = 0;

    /**
     * Starts a builder with the frame type fixed; every other field keeps its default unless a
     * setter is called.
     */
    public static FirstFrameReportEventBuilder builder(FrameType frameType) {
        return new FirstFrameReportEventBuilder(frameType);
    }

    /**
     * Builder defaults match the event's own field defaults, so an unset value reads the same
     * whether the event came from build() or the public constructor.
     */
    public static class FirstFrameReportEventBuilder {
        public FrameType frameType;
        public String user = "";
        public String stream = "";
        public int width = 0;
        public int height = 0;
        public long elapsed = 0;

        public FirstFrameReportEventBuilder(FrameType frameType) {
            this.frameType = frameType;
        }

        public FirstFrameReportEventBuilder setUser(String user) {
            this.user = user;
            return this;
        }

        public FirstFrameReportEventBuilder setStream(String stream) {
            this.stream = stream;
            return this;
        }

        /**
         * Sets width and height in one call; a builder that never calls it leaves both at 0.
         */
        public FirstFrameReportEventBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public FirstFrameReportEventBuilder setElapsed(long elapsed) {
            this.elapsed = elapsed;
            return this;
        }

        /**
         * Copies the current values into a fresh event, so setters called after build() do not
         * change events already returned.
         */
        public FirstFrameReportEvent build() {
            FirstFrameReportEvent event = new FirstFrameReportEvent();
            event.frameType = this.frameType;
            event.user = this.user;
            event.stream = this.stream;
            event.width = this.width;
            event.height = this.height;
            event.elapsed = this.elapsed;
            return event;
        }
    }

    @Override
    public String toString() {
        return "FirstFrameReportEvent{" +
                "frameType='" + frameType + '\'' +
                "user='" + user + '\'' +
                ", stream='" + stream + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", elapsed=" + elapsed +
                '}';
    }
}
