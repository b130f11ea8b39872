/*
 * Common contract of both recorders; ERROR_CODE -1 marks a recording that was too short.
 */
package rtc.optional.voice;

public interface RecordManager {
    int ERROR_CODE = -1;

    void setConfig(RecorderConfig config);

    void start();

    void stop();

    boolean isRecording();

    void cancel();

    void release();
}
