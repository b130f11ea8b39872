/*
 * Fixed build constants for this voice module: a disabled debug flag, package name, build type,
 * flavor, version code and name, region and channel.
 */
package rtc.optional.voice;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.bytedance.ttgame.module.voice.impl";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "i18nToutiao";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.9.5";
    public static final String REGION = "i18n";
    public static final String CHANNEL = "toutiao";
}
