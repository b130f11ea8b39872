package rtc.optional.voice;

/**
 * The library loader used when the app hands in none.
 */
public class DefaultLibraryLoader implements LibraryLoader {
}
