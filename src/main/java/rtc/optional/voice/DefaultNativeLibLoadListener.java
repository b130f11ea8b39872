package rtc.optional.voice;

/**
 * The native library load listener the media manager registers.
 */
public class DefaultNativeLibLoadListener implements NativeLibLoadListener {
}
