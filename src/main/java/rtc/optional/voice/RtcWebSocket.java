package rtc.optional.voice;

/**
 * A websocket connection as the signaling socket sees it; WebSocketImpl is the implementation.
 */
public interface RtcWebSocket {

    Request getRequest();

    long getSentBytes();

    boolean open();

    boolean send(String text);

    boolean send(byte[] bytes);

    boolean close(int code, String reason);

    void cancel();

    interface Factory {
        RtcWebSocket create(Request request, WebSocketListener listener);
    }
}
