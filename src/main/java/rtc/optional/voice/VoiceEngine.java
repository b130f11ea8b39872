package rtc.optional.voice;

import java.io.File;

/**
 * Recording, playback and transfers behind VoiceMessageManager.
 */
public interface VoiceEngine {
    void startRecording();

    boolean isRecording();

    /**
     * true discards the recording, false keeps it.
     */
    void finishRecording(boolean interrupt);

    void playFile(File file);

    void stopPlaying();

    void reportEvent(VoiceEvent event);

    void dispatchRequest(DownloadTask request);

    void stopAll();

    void release();
}
