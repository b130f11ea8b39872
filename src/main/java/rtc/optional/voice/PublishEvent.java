package rtc.optional.voice;

/**
 * The local stream was published (action "publish_succeed") under the server's stream id.
 */
public class PublishEvent {
    public String action;
    public String streamId;

    @Override
    public String toString() {
        return "PublishEvent{action='" + action + "', streamId='" + streamId + "'}";
    }
}
