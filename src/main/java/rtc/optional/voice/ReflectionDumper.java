/*
 * Converts objects to and from JSON text with a default Gson instance.
 */
package rtc.optional.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ReflectionDumper {
    private static final Gson GSON = new GsonBuilder()
            .create();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * Round-trips through JSON text, so only the fields Gson writes are carried into the new clazz
     * instance.
     */
    public static <T> T  convert(Object o, Class<T> clazz) {
        String json = GSON.toJson(o);
        return GSON.fromJson(json, clazz);
    }

    public static <T> T  fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
