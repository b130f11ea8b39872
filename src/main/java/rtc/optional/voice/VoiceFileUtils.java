/*
 * Builds the paths of the voice store and moves bytes in and out of it. Voice ids become ".wav"
 * names under a "voice" or "cache" directory below a root. Streams are saved, files are copied,
 * and single files or whole trees are deleted. IOExceptions are logged under one tag and turned
 * into a false result or into nothing, rather than thrown to the caller.
 */
package rtc.optional.voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import timber.log.Timber;

/**
 * Layout of the store: "voice/" holds own recordings and their copies under the server id, "cache/"
 * holds downloads. Directory paths end with a separator, since callers append file names.
 */
public class VoiceFileUtils {
    private static final String TAG = "{VoiceMessage}";

    /**
     * A random UUID without its dashes, that is 32 hex characters.
     */
    public static String newVoiceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * For example, root "/data/store" gives "/data/store/voice/"; a root that already ends in the
     * separator gets no second one.
     */
    public static String getVoiceDir(String root) {
        return withSeparator(root) + "voice" + File.separator;
    }

    public static String getCacheDir(String root) {
        return withSeparator(root) + "cache" + File.separator;
    }

    public static String getFileName(String voiceId) {
        return voiceId + ".wav";
    }

    public static File getVoiceFile(String root, String voiceId) {
        return new File(getVoiceDir(root) + getFileName(voiceId));
    }

    public static File getCacheFile(String root, String voiceId) {
        return new File(getCacheDir(root) + getFileName(voiceId));
    }

    /**
     * Writes the stream to the file (creating its directory) and closes the stream; a partial file
     * is removed on failure.
     */
    public static boolean saveToFile(InputStream in, File file) {
        // Declared outside the try so that both the catch and the finally can reach it.
        OutputStream out = null;
        try {
            // The result of mkdirs is not checked; a directory that cannot be made shows up as the
            // IOException from opening the stream.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Timber.tag(TAG).w(e, "save %s failed", file);
            // Closed before the delete so the partial file is no longer held open, then set to
            // null so the finally does not close it a second time.
            IoUtils.closeQuietly(out);
            out = null;
            file.delete();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
            // The input is closed on success and on failure alike, so the caller hands the stream
            // over.
            IoUtils.closeQuietly(in);
        }
    }

    public static void copyFile(File source, File target) {
        try {
            target.getParentFile().mkdirs();
            // An existing target is overwritten; a failure is only logged, so the caller cannot
            // tell whether the copy exists.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Timber.tag(TAG).w(e, "copy %s to %s failed", source, target);
        }
    }

    public static void deleteFile(File file) {
        // Null and directories are ignored.
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    public static void deleteDir(File dir) {
        // Null when dir is not a directory or cannot be read; the final delete then still removes
        // a plain file or does nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children go first, because a directory that still has entries cannot be
                    // deleted.
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    private static String withSeparator(String root) {
        return root.endsWith(File.separator) ? root : root + File.separator;
    }
}
