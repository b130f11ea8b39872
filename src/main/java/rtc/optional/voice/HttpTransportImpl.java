package rtc.optional.voice;

/**
 * The HTTP (long-polling) side of the signaling transport. The signaling socket connects over
 * websocket only, so its call factory is handed in with the transport options but never asked for
 * a call.
 */
public class HttpTransportImpl {

    public static class Factory {
    }
}
