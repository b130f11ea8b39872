/*
 * Streams a file through MD5 in 8 KB chunks.
 */
package rtc.optional.voice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    /**
     * Lower-case hex MD5 of the file's bytes, or null when it can't be read.
     */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits and shows negative bytes as unsigned, so 10
                // gives "0a" and -1 gives "ff"; the 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file or a null argument, returns null, and the
            // finally block still closes a stream that was opened.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
