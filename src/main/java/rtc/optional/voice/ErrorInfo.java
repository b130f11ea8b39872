package rtc.optional.voice;

/**
 * The error details that RtcResultCallback carries with a result.
 */
public class ErrorInfo {
}
