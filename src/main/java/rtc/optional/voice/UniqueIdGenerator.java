/*
 * Builds short IDs from the current millisecond time written in base 64. A repeat call within the
 * same millisecond gets a dot and a counter suffix. encode and decode convert between longs and
 * this digit alphabet.
 */
package rtc.optional.voice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class UniqueIdGenerator {
    private static char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();
    private static int BASE = UniqueIdGenerator.ALPHABET.length;

    private static int counter = 0;
    private static String lastTimestamp;
    private static Map<Character, Integer> digitValues = new HashMap<>(BASE);

    static {
        for (int i = 0; i < BASE; i++) {
            digitValues.put(ALPHABET[i], i);
        }
    }

    private UniqueIdGenerator() {
    }

    public static String encode(long i) {
        StringBuilder sb = new StringBuilder();
        long current = i;
        do {
            // Digits come out least significant first and are inserted at the front. For example,
            // 65 gives 65 % 64 = 1 and then 1, so "11". The do-while makes 0 encode as "0".
            sb.insert(0, ALPHABET[(int) (current % BASE)]);
            current /= BASE;
        } while (current > 0);

        return sb.toString();
    }

    public static long decode(String encoded) {
        long decoded = 0;
        for (char current : encoded.toCharArray()) {
            // A character missing from ALPHABET maps to null, and unboxing it throws
            // NullPointerException.
            decoded = decoded * BASE + digitValues.get(current);
        }
        return decoded;
    }

    public static String nextId() {
        String timePart = encode(new Date().getTime());
        // 同一毫秒内重复时追加计数后缀
        if (!timePart.equals(lastTimestamp)) {
            counter = 0;
            lastTimestamp = timePart;
            return timePart;
        } else {
            return timePart + "." + encode(counter++);
        }
    }
}
