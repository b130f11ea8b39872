/*
 * Each get call builds a new wrapper over the private rtc_engine_prefs file, and every wrapper
 * reads and writes the same stored values.
 */
package rtc.optional.voice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's string settings, kept in SharedPreferences. Without a context nothing is stored.
 */
public final class PreferenceHelper {

    private static final String NAME = "rtc_engine_prefs";

    private final SharedPreferences prefs;

    private PreferenceHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceHelper get(Context context) {
        return new PreferenceHelper(context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        // With no preferences, a read returns defValue unchanged.
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a failed disk write is not reported here.
            prefs.edit().putString(key, value).apply();
        }
    }
}
