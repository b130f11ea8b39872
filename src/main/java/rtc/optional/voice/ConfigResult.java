package rtc.optional.voice;

import java.util.ArrayList;

/**
 * A signaling configuration: the server domains to try, when it was issued and which config host
 * gave it.
 */
public class ConfigResult {

    /** The configuration keys asked of the config service. */
    private static final String[] KEYS = {"multiDomain"};

    public ArrayList<HostDomain> domains = new ArrayList<>();
    public long time = System.currentTimeMillis();
    public String host;

    public static String[] getKeys() {
        return KEYS.clone();
    }

    @Override
    public String toString() {
        return "ConfigResult{domains=" + domains + ", time=" + time + ", host='" + host + "'}";
    }
}
