package rtc.optional.voice;

import java.io.IOException;

/**
 * As an IOException it is checked. Callers must catch or declare it, and any catch of IOException
 * also receives it.
 */
public class RtcIOException extends IOException {
    /**
     * Constructs a new {@code IOException} with the current stack trace and
     * the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public RtcIOException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code IOException} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param message   the detail message for this exception.
     * @param throwable the cause of this exception.
     */
    public RtcIOException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructs a new {@code IOException} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public RtcIOException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code IOException} with the current stack trace
     * and no detail message.
     */
    public RtcIOException() {
        super();
    }
}
