/*
 * Defines public string constants whose values are each the camelCase form of the constant's own
 * name. Blank lines split them into room join and leave, publish, subscribe and message names,
 * attribute and subscription update names, and names prefixed with on or describing stream and
 * user changes.
 */
package rtc.optional.voice;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * Java inlines into referencing classes. Changing a value therefore needs those classes
 * recompiled.
 */
public class VoiceSignalNames {
    /**
     * Values are case-sensitive literals: JOIN_ROOM holds joinRoom, so String.equals matches it
     * but not JoinRoom.
     */
    public static final String JOIN_ROOM = "joinRoom";
    public static final String LEAVE_ROOM = "leaveRoom";

    public static final String RECONNECTED = "reconnected";
    public static final String PUBLISH = "publish";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNPUBLISH = "unpublish";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String SIGNALING_MESSAGE = "signalingMessage";
    public static final String CUSTOM_MESSAGE = "customMessage";
    public static final String CONTROL_MESSAGE = "controlMessage";

    /**
     * UPDATE_STREAM_ATTRIBUTES and ON_UPDATE_STREAM_ATTRIBUTES are distinct strings that differ
     * only by the on prefix.
     */
    public static final String UPDATE_STREAM_ATTRIBUTES = "updateStreamAttributes";
    public static final String UPDATE_USER_ATTRIBUTES = "updateUserAttributes";
    public static final String UPDATE_SUBSCRIBE = "updateSubscribe";

    public static final String ON_ADD_STREAM = "onAddStream";
    public static final String ON_REMOVE_STREAM = "onRemoveStream";
    public static final String SIGNALING_MESSAGE_RELAY = "signalingMessageRelay";
    public static final String USER_CONNECTION = "userConnection";
    public static final String USER_DISCONNECTION = "userDisconnection";
    public static final String ON_UPDATE_STREAM_ATTRIBUTES = "onUpdateStreamAttributes";
    public static final String STREAM_FAILED = "streamFailed";
    public static final String ON_CUSTOM_MESSAGE = "onCustomMessage";
    public static final String ON_BANDWIDTH_ALERT = "onBandwidthAlert";
    public static final String STATUS_CHANGE = "statusChange";
    public static final String ON_UPDATE_USER_ATTRIBUTES = "onUpdateUserAttributes";
    /**
     * All values in the class are distinct, so each string maps back to exactly one constant.
     */
    public static final String ENGINE_CONTROL_MESSAGE = "engineControlMessage";

}
