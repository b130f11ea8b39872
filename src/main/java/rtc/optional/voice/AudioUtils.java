/*
 * Static helpers for voice recording: external-storage paths and time-stamped file names for
 * recorded and downloaded audio, checks and requests for the microphone and storage permissions,
 * and directory checks and creation.
 */
package rtc.optional.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.io.File;

public class AudioUtils {
    /**
     * The path ends with a slash, so a file name can be appended directly, as the record managers
     * do when they join outputDir and fileName with no separator.
     */
    public static String getRecordDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/audio/record/";
    }

    /**
     * Two calls within the same millisecond return the same name.
     */
    public static String createRecordFileName() {
        return String.format("audio_%d.m4a", System.currentTimeMillis());
    }

    public static String getDownloadDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/audio/download/";
    }

    public static String createDownloadFileName() {
        return String.format("audio_%d.m4a", System.currentTimeMillis());
    }

    /**
     * Storage write access is checked only on API 21 and later, and microphone access on every
     * version; either one denied returns false.
     */
    public static boolean checkPermissions(Context context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_DENIED) {
            return false;
        }
        return true;
    }

    /**
     * Asks for both permissions at once with request code 1, which the activity's permission
     * result callback receives.
     */
    public static void requestPermissions(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public static boolean isExistingDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }

        File dir = new File(dirPath);
        return dir.isDirectory() && dir.exists();
    }

    /**
     * Returns true if the directory already exists, and otherwise the mkdirs result, which is
     * false when creation fails or a plain file already holds that path; null or empty input gives
     * false.
     */
    public static boolean ensureDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }

        File dir = new File(dirPath);
        if (dir.isDirectory() && dir.exists()) {
            return true;
        }
        return dir.mkdirs();
    }
}
