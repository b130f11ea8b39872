/*
 * Carries one media-side error as immutable fields, with toString giving a one-line form for logs.
 */
package rtc.optional.voice;

/**
 * A media-side error (video setup, device permission), posted on EventDispatcher.
 */
public class EngineErrorEvent {
    public enum ErrorType {
        ERROR_SETUP_VIDEO,
        ERROR_PERMISSION
    }

    public final ErrorType errorType;
    public final int code;
    public final String userId;
    public final String msg;

    public EngineErrorEvent(ErrorType errorType, int code, String userId, String msg) {
        this.errorType = errorType;
        this.code = code;
        this.userId = userId;
        this.msg = msg;
    }

    @Override
    public String toString() {
        // For example, ERROR_PERMISSION with code 5, user "u1" and msg null prints as
        // EngineErrorEvent{ERROR_PERMISSION, code=5, user=u1, msg=null}.
        return "EngineErrorEvent{" + errorType + ", code=" + code + ", user=" + userId + ", msg=" + msg + "}";
    }
}
