/*
 * Holds one media kind and one direction as two public strings and turns them into a two-key JSON
 * object; the class constants give the values these fields are set to.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaDirectionInfo {

    public static final String MEDIA_AUDIO = "audio";
    public static final String MEDIA_VIDEO = "video";

    public static final String DIRECTION_DOWN = "down";
    public static final String DIRECTION_UP = "up";

    public String mediaType;
    public String direction;

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("media_type", mediaType);
        obj.put("direction", direction);
        return obj;
    }
}
