/*
 * Serialises transcoding settings to JSON; the only setting is a layout, written as
 * {"layout":{"width":W,"height":H}}.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live transcoding settings sent in the "transcode" control message.
 */
public class TranscodingConfig {

    /** The composed picture's size. */
    public static class VideoLayout {
        public int width;
        public int height;

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("width", width).put("height", height);
        }
    }

    private VideoLayout videoLayout;

    public void setVideoLayout(VideoLayout videoLayout) {
        this.videoLayout = videoLayout;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Without a layout the result is an empty object, not one with a null "layout" entry.
        if (videoLayout != null) {
            json.put("layout", videoLayout.toJson());
        }
        return json;
    }
}
