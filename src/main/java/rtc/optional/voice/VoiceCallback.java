/*
 * Callback contract for a voice operation's start, string result, stop and cancellation.
 */
package rtc.optional.voice;

public interface VoiceCallback {
    void onStart();

    void onResult(String result);

    void onStop();

    void onCancel();
}
