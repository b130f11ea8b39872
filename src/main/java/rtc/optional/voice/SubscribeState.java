/*
 * Outcomes a subscribe request can report: success or one of four failure causes.
 */
package rtc.optional.voice;

/**
 * Result of a subscribe request.
 */
public enum SubscribeState {
    SUBSCRIBE_STATE_SUCCESS,
    SUBSCRIBE_STATE_FAILED_AUTO_MODE,
    SUBSCRIBE_STATE_FAILED_NOT_IN_ROOM,
    SUBSCRIBE_STATE_FAILED_STREAM_NOT_FOUND,
    SUBSCRIBE_STATE_FAILED_SIGNAL
}
