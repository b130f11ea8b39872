package rtc.optional.voice;

/**
 * Told by the media engine how loading its native libraries went.
 */
public interface NativeLibLoadListener {
}
