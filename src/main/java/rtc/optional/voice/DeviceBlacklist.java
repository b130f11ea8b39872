package rtc.optional.voice;

import android.os.Build;

import java.util.Collections;
import java.util.Set;

/**
 * Device models whose OpenSL ES audio path must not be used (none known here).
 */
public final class DeviceBlacklist {
    private static final Set<String> OPEN_SLES_MODELS = Collections.emptySet();

    private DeviceBlacklist() {}

    public static boolean isOpenSlesBlacklisted() {
        return OPEN_SLES_MODELS.contains(Build.MODEL);
    }
}
