/*
 * Parses user connect, disconnect and attribute-update signaling into one event type tagged by
 * eventType. Each parse method reads its required keys with get calls and catches JSONException,
 * logging it and returning null, so callers must check for null; parseDisconnect and parseUpdate
 * also report the failure through RtcStatsReporter.reportSignaling, while parseConnect only logs.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onUserState changed event.
 */
public class OnUserStateChangedEvent {
    /**
     * Log tag passed with every error the parsers log.
     */
    private static final String TAG = "OnUserStateChangedEvent";

    /** Define user connect event type. **/
    public enum UserConnectType {
        USER_CONNECT,
        USER_DISCONNECT,
        USER_UPDATE;
    }

    // Current user connect event type.
    public UserConnectType eventType = null;

    // Current room id.
    public String roomId = "";
    
    // Current client id.
    public String clientId = "";
    
    // Connection type from signaling.
    public String type = "";

    // Current event occurred timestamp.
    public long timestamp = 0;

    // Client tag.
    public String tag = "";

    // Current session id.
    public String sessionId = "";
    
    // User attributes.
    public JSONObject attributes = null;

    // Duplicate login value.
    public static final String DUPLICATE_LOGIN = "userDuplicateLogin";

    /**
     * OnUserStateChangedEvent constructor.
     */
    public OnUserStateChangedEvent(UserConnectType userConnectType) { this.eventType = userConnectType; }


    /**
     * Handle user connect event.
     */
    public static OnUserStateChangedEvent parseConnect(JSONObject json) {
        // roomId, clientId, type, timestamp, sessionId and attributes are all required; tag alone
        // is optional.
        OnUserStateChangedEvent event = new OnUserStateChangedEvent(UserConnectType.USER_CONNECT);
        try {
            event.roomId = json.getString("roomId");
            event.clientId = json.getString("clientId");
            event.type = json.getString("type");
            event.timestamp = json.getLong("timestamp");
            // optString with no default gives an empty string when tag is absent.
            event.tag = json.optString("tag");
            event.sessionId = json.getString("sessionId");
            // attributes must be a JSON object; a missing or non-object value sends the parse to
            // the catch.
            event.attributes = json.getJSONObject("attributes");
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "receive bad userConnection signaling", e);
        }
        return null;
    }

    /**
     * Handle user disconnect event.
     */
    public static OnUserStateChangedEvent parseDisconnect(JSONObject json) {
        // Unlike a connect message, tag is required here and attributes are not read, so
        // attributes stays null.
        OnUserStateChangedEvent event = new OnUserStateChangedEvent(UserConnectType.USER_DISCONNECT);
        try {
            event.roomId = json.getString("roomId");
            event.clientId = json.getString("clientId");
            event.type = json.getString("type");
            event.timestamp = json.getLong("timestamp");
            event.tag = json.getString("tag");
            event.sessionId = json.getString("sessionId");
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "recv bad userDisconnection event", e);
            // Reports under the same code as the other signaling parsers, naming the message
            // userDisconnection.
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "userDisconnection", null, null, null, 0L);
        }
        return null;
    }

    /**
     * Handle user attribute change event.
     */
    public static OnUserStateChangedEvent parseUpdate(JSONObject json) {
        // Update user success('onUpdateUserAttributes') should create this event.
        OnUserStateChangedEvent event = new OnUserStateChangedEvent(UserConnectType.USER_UPDATE);
        // Only clientId and attributes are required; roomId, type and tag keep their empty
        // defaults and timestamp stays 0.
        try {
            event.clientId = json.getString("clientId");
            event.attributes = json.getJSONObject("attributes");
            // sessionId falls back to an empty string when absent, so an update never fails over
            // it.
            event.sessionId = json.optString("sessionId","");
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "recv bad onUpdateUserAttributes event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "onUpdateUserAttributes", null, null, null, 0L);
        }
        return null;
    }

    @Override
    public String toString() {
        return "OnUserStateChangedEvent{" +
                "EventType='" + eventType + '\'' +
                "streamId='" + roomId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", type='" + type + '\'' +
                ", timestamp=" + timestamp +
                ", tag='" + tag + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", attributes=" + (attributes == null ? "" : attributes) +
                '}';
    }
}
