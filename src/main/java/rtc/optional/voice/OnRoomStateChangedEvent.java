/*
 * Turns the room join reply from signaling into an event. fromJson always sets JOIN_SUCCESS and
 * marks a re-join through the reconnect flag; it reads required keys with get calls, which throw
 * JSONException out to the caller, and optional ones with opt calls that fall back to defaults.
 * Each entry of streams goes through StreamInfo.fromJson, which also expands any videoDescriptions
 * inside a stream's attributes. elapse and timestamp are not read from the JSON and stay 0 unless
 * assigned elsewhere.
 */
package rtc.optional.voice;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onRoomState changed event.
 */
public class OnRoomStateChangedEvent {

    /**
     * Room livestate event type.
     */
    public enum RoomEventType {
        /**
         * fromJson only produces JOIN_SUCCESS; LEAVE_SUCCESS comes only through the constructor.
         */
        JOIN_SUCCESS,  // Join room success.
        LEAVE_SUCCESS; // Leave room success.
    }


    // Room event type.
    public RoomEventType eventType;

    // Room status code.
    public int code;

    // Room streams.
    public List<StreamInfo> streams;

    // Room clients.
    public List<String> clients;

    // Room id.
    public String roomId;

    // Client id.
    public String clientId;

    // P2P.
    public boolean p2p;

    // Default video bandwidth.
    public int defaultVideoBW;

    // Max video bandwidth.
    public int maxVideoBW;

    // Ice servers.
    public List<String> iceServers;

    // Session id.
    public String sessionId;

    // Room config.
    public JSONObject config;

    // Elapsed time.
    public long elapse;

    // Whether room is a re-join.
    public boolean isReconnect;

    public long timestamp;

    // Stream info.
    public static class StreamInfo {
        // Client id.
        public String clientId;

        // Stream id.
        public String streamId;

        // Whether stream info has audio.
        public boolean audio;

        // Whether stream info has data.
        public boolean data;

        // Whether stream info has video.
        public boolean video;

        // Whether stream info has screen.
        public boolean screen;

        // Current stream is ready.
        public boolean ready;

        // Stream custom data.
        public JSONObject customData;

        // Stream attributes include video descriptions.
        public JSONObject attributes;

        /**
         * Null, not empty, when attributes is missing or has no videoDescriptions array.
         */
        public List<VideoDescription> videoDescriptions;

        public StreamInfo() {}

        @Override
        public String toString() {
            return "Stream{" +
                    "clientId='" + clientId + '\'' +
                    ", streamId='" + streamId + '\'' +
                    ", audio=" + audio +
                    ", data=" + data +
                    ", video=" + video +
                    ", screen=" + screen +
                    '}';
        }

        /**
         * clientId and streamId are required and throw when missing; the four media flags become
         * false when absent, and ready becomes true when isReady is absent.
         */
        public static StreamInfo fromJson(JSONObject json) throws JSONException {
            StreamInfo stream = new StreamInfo();
            stream.clientId = json.getString("clientId");
            stream.streamId = json.getString("streamId");
            stream.audio = json.optBoolean("audio");
            stream.video = json.optBoolean("video");
            stream.data = json.optBoolean("data");
            stream.screen = json.optBoolean("screen");
            stream.ready = json.optBoolean("isReady", true);
            stream.customData = json.optJSONObject("customData");
            stream.attributes = json.optJSONObject("attributes");
            if (stream.attributes != null) {
                JSONArray descriptions = stream.attributes.optJSONArray("videoDescriptions");
                if (descriptions != null) {
                    // Each entry must be a JSON object or getJSONObject throws; maxkbps,
                    // framerate, width and height fall back to 0, so an entry of
                    // {"width":640,"height":360} yields size (640, 360) with maxKbps and frameRate
                    // 0.
                    stream.videoDescriptions = new ArrayList<VideoDescription>(descriptions.length());
                    for (int i = 0; i < descriptions.length(); ++i) {
                        VideoDescription description = new VideoDescription();
                        JSONObject jsonDescription = descriptions.getJSONObject(i);
                        description.maxKbps = jsonDescription.optInt("maxkbps");
                        description.frameRate = jsonDescription.optInt("framerate");
                        int w = jsonDescription.optInt("width");
                        int h = jsonDescription.optInt("height");
                        // Width comes first in the pair, height second.
                        description.size = new Pair<Integer, Integer>(w, h);
                        stream.videoDescriptions.add(description);
                    }
                }
            }
            return stream;
        }
    }

    /**
     * OnRoomStateChangedEvent constructor.
     */
    public OnRoomStateChangedEvent(RoomEventType roomEventType) { this.eventType = roomEventType; }

    /**
     * Convert json to onRoomStateChanged.
     */
    public static OnRoomStateChangedEvent fromJson(boolean reconnect, JSONObject json) throws JSONException {
        // Join room success or reconnect success to create OnRoomStateChangedEvent.
        OnRoomStateChangedEvent event = new OnRoomStateChangedEvent(RoomEventType.JOIN_SUCCESS);
        // Set before any key is read, but a later throw discards the whole event anyway.
        event.isReconnect = reconnect;
        event.code = json.getInt("code");

        event.streams = new ArrayList<StreamInfo>();
        // A missing streams key gives an empty list; one malformed stream throws and aborts the
        // whole parse.
        if (json.has("streams")) {
            JSONArray jsonStreams = json.getJSONArray("streams");
            for (int i = 0; i < jsonStreams.length(); ++i) {
                StreamInfo stream = StreamInfo.fromJson(jsonStreams.getJSONObject(i));
                if (stream != null) {
                    event.streams.add(stream);
                }
            }
        }

        event.clients = new ArrayList<String>();
        // clients and iceServers are optional: an absent key or a value that is not an array
        // leaves an empty list.
        JSONArray jsonClients = json.optJSONArray("clients");
        if (jsonClients != null) {
            for (int i = 0; i < jsonClients.length(); ++i) {
                event.clients.add(jsonClients.getString(i));
            }
        }

        event.roomId = json.getString("roomId");
        event.clientId = json.getString("clientId");
        // Defaults when the keys are absent are p2p false, defaultVideoBW 1024 and maxVideoBW
        // 2048; a reply carrying only maxVideoBW 4096 yields 1024 and 4096.
        event.p2p = json.optBoolean("p2p", false);
        event.defaultVideoBW = json.optInt("defaultVideoBW", 1024);
        event.maxVideoBW = json.optInt("maxVideoBW", 2048);

        event.iceServers = new ArrayList<String>();
        JSONArray jsonIces = json.optJSONArray("iceServers");
        if (jsonIces != null) {
            for (int i = 0; i < jsonIces.length(); ++i) {
                event.iceServers.add(jsonIces.getString(i));
            }
        }

        // sessionId is required; it is read after the lists are built, so a missing one still
        // throws and no partial event is returned.
        event.sessionId = json.getString("sessionId");
        // Null when config is absent or not a JSON object.
        event.config = json.optJSONObject("config");
        return event;
    }

    /**
     * Streams print through StreamInfo.toString, which leaves out ready, customData, attributes
     * and videoDescriptions.
     */
    @Override
    public String toString() {
        return "OnRoomStateChangedEvent{"
                + "eventType=" + eventType
                + "code=" + code
                + ", streams=" + streams
                + ", clients=" + clients
                + ", roomId='" + roomId + '\''
                + ", clientId='" + clientId + '\''
                + ", p2p=" + p2p
                + ", defaultVideoBW=" + defaultVideoBW
                + ", maxVideoBW=" + maxVideoBW
                + ", iceServers=" + iceServers
                + ", sessionId='" + sessionId + '\''
                + ", config=" + config
                + ", elapse=" + elapse
                + ", isReconnect=" + isReconnect
                + '}';
    }
}
