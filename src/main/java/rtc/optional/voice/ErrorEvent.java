package rtc.optional.voice;

/**
 * An error or warning raised inside the engine, posted on EventDispatcher.
 */
public class ErrorEvent {

    public enum Type {
        ERROR_JOIN_ROOM,
        ERROR_LEAVE_ROOM,
        ERROR_PERMISSION,
        ERROR_UNDEFINED,
        WARNING_UNDEFINED
    }

    public enum ErrorType {
        ERROR_CAMERA_FAILED
    }

    /** Set for signaling and session errors; null for device errors. */
    public final Type type;
    /** Set for device errors; null otherwise. */
    public final ErrorType errorType;
    public final int code;
    public final String userId;
    public final String msg;

    public ErrorEvent(Type type, int code, String userId, String msg) {
        this(type, null, code, userId, msg);
    }

    public ErrorEvent(ErrorType errorType, int code, String userId, String msg) {
        this(null, errorType, code, userId, msg);
    }

    private ErrorEvent(Type type, ErrorType errorType, int code, String userId, String msg) {
        this.type = type;
        this.errorType = errorType;
        this.code = code;
        this.userId = userId;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "ErrorEvent{" + (type != null ? type : errorType) + ", code=" + code + ", user=" + userId + ", msg=" + msg + "}";
    }
}
