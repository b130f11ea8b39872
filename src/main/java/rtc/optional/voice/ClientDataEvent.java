package rtc.optional.voice;

import org.json.JSONObject;

/**
 * Data received by a user.
 */
public class ClientDataEvent {
    // User id.
    public String clientId;

    // Receive data.
    public JSONObject data;

    // Session id.
    public String sessionId;

    /**
     * Data and ids are stored as given, with no checks.
     */
    public ClientDataEvent(String clientId, JSONObject data, String sessionId) {
        this.clientId = clientId;
        this.data = data;
        this.sessionId = sessionId;
    }
}
