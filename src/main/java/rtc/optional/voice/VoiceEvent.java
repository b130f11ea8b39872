package rtc.optional.voice;

import org.json.JSONObject;

/**
 * A named voice-message event with its parameters, for EventReporter.
 */
public class VoiceEvent {
    public final String name;
    public final JSONObject params;

    public VoiceEvent(String name, JSONObject params) {
        this.name = name;
        this.params = params;
    }
}
