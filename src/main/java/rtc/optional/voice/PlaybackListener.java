package rtc.optional.voice;

/**
 * Callbacks from AudioPlayerManager; onError gets -1 for a missing, non-regular or unplayable file.
 */
public interface PlaybackListener {

    void onStart();

    void onStop();

    void onError(int errorCode);

    void onComplete();
}
