package rtc.optional.voice;

/**
 * Receives the arguments of a server acknowledgement (or, passed as the last argument of a server
 * event, sends one back).
 */
public interface AckCallback {
    void call(Object... args);
}
