/*
 * Parses the four stream signaling messages (add, remove, attribute update, failure) into one
 * event type whose eventType says which message it came from. Each parse method fills only the
 * fields its message carries and leaves the rest at their field defaults. On a JSONException every
 * parser logs the error, reports it through RtcStatsReporter.reportSignaling with the signaling
 * name, and returns null, so callers must check for null.
 */
package rtc.optional.voice;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStreamState changed event.
 */
public class OnStreamStateChangedEvent {
    private static final String TAG = "OnStreamStateChangedEvent";

    /** Stream livestate event type */
    public enum StreamChangeType {
        STREAM_ADD,
        STREAM_REMOVE,
        STREAM_UPDATE,
        STREAM_FAILED;
    }

    // Current event type.
    public StreamChangeType eventType;

    /**
     * Fields a parser does not read keep these empty-string defaults, except eventSessionId, which
     * parseFailed can set to null.
     */
    public String streamId = "";
    public String clientId = "";
    public String sessionId = "";

    /**
     * These flag defaults survive only in remove, update and failed events; parseAdd overwrites
     * all four with optBoolean, so an add message without audio or video gives false, not true.
     */
    public boolean audio = true;
    public boolean video = true;
    public boolean screen = false;
    public boolean data = false;
    public JSONObject customData;
    public JSONObject attributes;
    /**
     * Null unless an add message's attributes hold a videoDescriptions array.
     */
    public List<VideoDescription> videoDescriptions;
    public String eventSessionId = "";
    public String type = "";

    public OnStreamStateChangedEvent(StreamChangeType streamChangeType) {
        this.eventType = streamChangeType;
    }

    /**
     * Handle stream add event.
     */
    public static OnStreamStateChangedEvent parseAdd(JSONObject json) {
        // Add stream success('onAddStream') should create this event.
        OnStreamStateChangedEvent event = new OnStreamStateChangedEvent(StreamChangeType.STREAM_ADD);
        // streamId, clientId and sessionId are required; a missing one jumps to the catch with the
        // event partly filled, and that event is dropped.
        try {
            event.streamId = json.getString("streamId");
            event.clientId = json.getString("clientId");
            event.sessionId = json.getString("sessionId");
            event.audio = json.optBoolean("audio");
            event.video = json.optBoolean("video");
            event.screen = json.optBoolean("screen");
            event.data = json.optBoolean("data");
            event.customData = json.optJSONObject("customData");
            event.attributes = json.optJSONObject("attributes");
            if (event.attributes != null) {
                // Same expansion as StreamInfo.fromJson: each entry must be an object, and missing
                // maxkbps, framerate, width or height become 0.
                JSONArray descriptions = event.attributes.optJSONArray("videoDescriptions");
                if (descriptions != null) {
                    event.videoDescriptions = new ArrayList<VideoDescription>(descriptions.length());
                    for (int i = 0; i < descriptions.length(); ++i) {
                        VideoDescription description = new VideoDescription();
                        JSONObject jsonDescription = descriptions.getJSONObject(i);
                        description.maxKbps = jsonDescription.optInt("maxkbps");
                        description.frameRate = jsonDescription.optInt("framerate");
                        int w = jsonDescription.optInt("width");
                        int h = jsonDescription.optInt("height");
                        description.size = new Pair<Integer, Integer>(w, h);
                        event.videoDescriptions.add(description);
                    }
                }
            }
            return event;
        } catch (JSONException e) {
            // All four parsers pass the same code and null context values, differing only in the
            // message text and signaling name.
            Logger.error(TAG, "recv bad onAddStream event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "onAddStream", null, null, null, 0L);
        }
        return null;
    }

    /**
     * Handle stream remove event.
     */
    public static OnStreamStateChangedEvent parseRemove(JSONObject json) {
        // Remove stream success('onRemoveStream') should create this event.
        OnStreamStateChangedEvent event = new OnStreamStateChangedEvent(StreamChangeType.STREAM_REMOVE);
        try {
            // Only the three ids are read; the media flags keep their defaults of audio and video
            // true.
            event.streamId = json.getString("streamId");
            event.clientId = json.getString("clientId");
            event.sessionId = json.getString("sessionId");
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "recv bad onRemoveStream event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "onRemoveStream", null, null, null, 0L);
        }
        return null;
    }

    /**
     * Handle stream attribute change event.
     */
    public static OnStreamStateChangedEvent parseUpdate(JSONObject json) {
        // Update stream success('onUpdateStreamAttributes') should create this event.
        OnStreamStateChangedEvent event = new OnStreamStateChangedEvent(StreamChangeType.STREAM_UPDATE);
        try {
            event.streamId = json.getString("streamId");
            // attributes is required here and replaces any default; clientId and sessionId stay
            // empty strings.
            event.attributes = json.getJSONObject("attributes");
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "recv bad onUpdateStreamAttributes event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "onUpdateStreamAttributes", null, null, null, 0L);
        }
        return null;
    }

    /**
     * Handle stream failed event.
     */
    public static OnStreamStateChangedEvent parseFailed(JSONObject json) {
        // Stream failed('streamFailed') should create this event.
        OnStreamStateChangedEvent event = new OnStreamStateChangedEvent(StreamChangeType.STREAM_FAILED);
        try {
            // type, streamId and sessionId are required; eventSessionId is optional and becomes
            // null, not empty, when the key is absent.
            event.type = json.getString("type");
            event.streamId = json.getString("streamId");
            event.sessionId = json.getString("sessionId");
            event.eventSessionId = json.optString("eventSessionId", null);
            return event;
        } catch (JSONException e) {
            Logger.error(TAG, "recv bad streamFailed event", e);
            RtcStatsReporter.reportSignaling(8361002,
                    ThrowableFormatter.format(e), "streamFailed", null, null, null, 0L);
        }
        return null;
    }

    /**
     * Null customData or attributes print as nothing; eventSessionId, type and videoDescriptions
     * are not printed.
     */
    @Override
    public String toString() {
        return "OnStreamStateChangedEvent{" +
                "eventType='" + eventType + '\'' +
                "streamId='" + streamId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", audio=" + audio +
                ", video=" + video +
                ", screen=" + screen +
                ", data=" + data +
                ", customData=" + (customData == null ? "" : customData) +
                ", attributes=" + (attributes == null ? "" : attributes) +
                '}';
    }
}
