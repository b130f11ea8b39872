package rtc.optional.voice;

import org.json.JSONObject;

/**
 * A remote user's stream attributes changed (mute, local audio/video).
 */
public class EngineChangeEvent {
    public final String clientId;
    public final String streamId;
    public final JSONObject attributes;

    public EngineChangeEvent(String clientId, String streamId, JSONObject attributes) {
        this.clientId = clientId;
        this.streamId = streamId;
        this.attributes = attributes;
    }
}
