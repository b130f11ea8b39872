package rtc.optional.voice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's video sinks per user, camera and screen apart.
 */
public class VideoSinkRegistry {
    private final Map<String, RtcVideoSink> sinks = new ConcurrentHashMap<>();

    public void put(String uid, boolean screen, RtcVideoSink sink) {
        sinks.put(uid + (screen ? "#screen" : ""), sink);
    }

    public void clear() {
        sinks.clear();
    }
}
