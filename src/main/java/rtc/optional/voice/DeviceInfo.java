package rtc.optional.voice;

import android.os.Build;

/**
 * Device facts sent with a join.
 */
public final class DeviceInfo {

    private DeviceInfo() {}

    public static String getCpuType() {
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }

    /** The device id the engine was given (ConfigureManager.deviceId). */
    public static String getDeviceId() {
        return ConfigureManager.getInstance().deviceId;
    }
}
