package rtc.optional.voice;

/**
 * Loads the media engine's native libraries; the app may hand in its own.
 */
public interface LibraryLoader {
}
