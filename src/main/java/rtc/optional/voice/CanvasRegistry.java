/*
 * Keeps one video canvas per user and kind in a concurrent map.
 */
package rtc.optional.voice;

import com.ss.video.rtc.engine.VideoCanvas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The video canvases set up per user, camera and screen apart.
 */
public class CanvasRegistry {
    private final Map<String, VideoCanvas> canvases = new ConcurrentHashMap<>();

    public void put(String uid, boolean screen, VideoCanvas canvas) {
        // Screen canvases use the key uid#screen, so user p1 has the keys p1 and p1#screen.
        canvases.put(uid + (screen ? "#screen" : ""), canvas);
    }

    public VideoCanvas get(String uid, boolean screen) {
        // A null uid returns null without touching the map.
        return uid == null ? null : canvases.get(uid + (screen ? "#screen" : ""));
    }

    public void clear() {
        canvases.clear();
    }
}
