/*
 * Wraps one JSON payload received as a custom message; toString prints it through the JSON
 * object's own text.
 */
package rtc.optional.voice;

import org.json.JSONObject;

/**
 * Custom message event.
 */
public class CustomMessageEvent {
    // Custom message data.
    public JSONObject data;

    public CustomMessageEvent(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "OnCustomMessageEvent{" +
                "data=" + data +
                '}';
    }
}
