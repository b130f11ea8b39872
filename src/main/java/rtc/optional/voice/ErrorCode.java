/*
 * Integer result codes for engine start and init, room join and server access, publish, subscribe,
 * devices, audio, video, screen share, recording, streams, rooms, configuration and other
 * failures, with SUCCESS as 0. Codes in the same area share their leading digits. The private
 * constants act as bases and suffixes, and two public codes are built by adding them.
 */
package rtc.optional.voice;

public class ErrorCode {
    public static final int SUCCESS = 0;

    private static final int PRIVATE_CODE_9993 = 9993;
    private static final int PRIVATE_CODE_9994 = 9994;
    private static final int PRIVATE_CODE_9995 = 9995;
    private static final int PRIVATE_CODE_9996 = 9996;
    private static final int PRIVATE_CODE_9997 = 9997;
    private static final int PRIVATE_CODE_9998 = 9998;
    private static final int PRIVATE_CODE_9999 = 9999;

    /**
     * Every failure code is seven digits, and its area is read from the leading digits, e.g.
     * 8221001 to 8221999 for joining and server access.
     */
    public static final int ERROR_ENGINE_START = 8220000;
    public static final int ERROR_ENGINE_INIT = 8220500;

    public static final int ERROR_JOIN_ROOM = 8221001;
    public static final int ERROR_JOIN_ROOM_TIMEOUT = 8221002;
    /**
     * Within the join block, specific join codes count up from 8221001, while server, auth, token
     * and network codes count down from 8221999.
     */
    public static final int ERROR_SERVER_UNREACHABLE = 8221999;
    public static final int ERROR_SERVER_RESPONSE = 8221998;
    public static final int ERROR_AUTH = 8221997;
    public static final int ERROR_TOKEN_EXPIRED = 8221996;
    public static final int ERROR_NETWORK = 8221995;

    public static final int ERROR_PUBLISH = 8230000;
    /**
     * Timeouts end in 9993 inside their block: 8230000 plus 9993 for publish here, and 8240000
     * plus 9993 for subscribe.
     */
    public static final int ERROR_PUBLISH_TIMEOUT = 8239993;

    public static final int ERROR_SUBSCRIBE = 8240000;
    public static final int ERROR_SUBSCRIBE_TIMEOUT = 8249993;
    public static final int ERROR_MEDIA_SEND = 8249997;
    public static final int ERROR_MEDIA_RECEIVE = 8249998;
    public static final int ERROR_MEDIA_UNKNOWN = 8249999;

    public static final int ERROR_DEVICE = 8260000;
    public static final int ERROR_DEVICE_PERMISSION= 8261001;

    private static final int PRIVATE_CODE_8350000 = 8350000;
    public static final int ERROR_AUDIO_DEVICE = 8351001;
    public static final int ERROR_AUDIO_DEVICE_OPEN = 8351002;
    public static final int ERROR_AUDIO_UNKNOWN = 8359997;

    /**
     * These two video codes, 8359998 and 8359999, fall inside the 835xxxx block that also holds
     * the audio codes. Video capture starts the next block at 8360000.
     */
    public static final int ERROR_VIDEO_UNKNOWN = 8359998;
    public static final int ERROR_VIDEO_DEVICE = 8359999;
    public static final int ERROR_VIDEO_CAPTURE = 8360000;
    public static final int ERROR_VIDEO_ENCODE = 8361001;
    public static final int ERROR_VIDEO_DECODE = 8361002;

    private static final int PRIVATE_CODE_8440000 = 8440000;
    public static final int ERROR_SCREEN_SHARE = 8441001;
    public static final int ERROR_SCREEN_SHARE_PERMISSION = 8441002;
    public static final int ERROR_SCREEN_SHARE_STOPPED = 8441003;
    /**
     * 8440000 plus 9999 gives 8449999, the top of the 844xxxx screen share block.
     */
    public static final int ERROR_SCREEN_UNKNOWN = PRIVATE_CODE_8440000 + PRIVATE_CODE_9999;

    private static final int PRIVATE_CODE_8460000 = 8460000;
    /**
     * 8460000 plus 9999 gives 8469999.
     */
    public static final int ERROR_RECORD_UNKNOWN = PRIVATE_CODE_8460000 + PRIVATE_CODE_9999;

    private static final int PRIVATE_CODE_8540000 = 8540000;
    public static final int ERROR_SEND_STREAM = 8541001;
    public static final int ERROR_RECV_STREAM = 8541002;
    public static final int ERROR_STREAM_TIMEOUT = 8541003;
    public static final int ERROR_STREAM_UNKNOWN = 8541004;

    private static final int PRIVATE_CODE_8570000 = 8570000;
    public static final int ERROR_ROOM_FULL = 8571001;
    public static final int ERROR_ROOM_CLOSED = 8571002;
    public static final int ERROR_ROOM_KICKED = 8571003;
    public static final int ERROR_ROOM_UNKNOWN = 8571004;

    private static final int PRIVATE_CODE_8620000 = 8620000;
    public static final int ERROR_CONFIG_INVALID = 8621001;
    public static final int ERROR_CONFIG_UNSUPPORTED = 8621002;

    private static final int PRIVATE_CODE_8640000 = 8640000;
    public static final int ERROR_OTHER = 8640999;
}
