/*
 * Parses a relayed signaling message into its payload and the ids it is addressed by; parse
 * returns null after logging and reporting when the JSON is malformed.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signal message relay event.
 */
public class SignalingMessageRelayEvent {
    private static final String TAG = "SignalingMessageRelayEvent";

    // Current signal message relay data.
    public JSONObject message;

    // Peer stream id.
    public String peerStreamId;
    
    // Current stream id.
    public String streamId;

    // Current session id.
    public String sessionId;

    // Event session id.
    public String eventSessionId;

    /**
     * Handle signal relay message event.
     */
    public static SignalingMessageRelayEvent parse(JSONObject json) {
        SignalingMessageRelayEvent event = new SignalingMessageRelayEvent();
        try {
            // streamId, peerStreamId and eventSessionId are optional and become null, not empty,
            // when absent.
            event.streamId = json.optString("streamId", null);
            event.peerStreamId = json.optString("peerStreamId", null);
            // sessionId and message are required; message must be a JSON object or the parse fails
            // and returns null.
            event.sessionId = json.getString("sessionId");
            event.message = json.getJSONObject("message");
            event.eventSessionId = json.optString("eventSessionId", null);
            return event;
        } catch (JSONException e) {
            // Reports the failure as signalingMessageRelay with the same code the other signaling
            // parsers use.
            Logger.error(TAG, "recv bad signalMessageRelay event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "signalingMessageRelay", null, null, null, 0L);
        }
        return null;
    }

    @Override
    public String toString() {
        return "SignalingMessageRelayEvent{" +
                "message=" + message +
                ", peerStreamId='" + peerStreamId + '\'' +
                ", streamId='" + streamId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", eventSessionId '" + eventSessionId + '\'' +
                '}';
    }
}
