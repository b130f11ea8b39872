/*
 * Receives recording events from the managers: start, countdown ticks, timeout, cancellation,
 * error codes, and the finished file with its duration.
 */
package rtc.optional.voice;

import java.io.File;

public interface RecordListener {
    void onStart();

    void onTick(long millisUntilFinished);

    void onTimeout();

    void onCancel();

    void onError(int errorCode);

    void onComplete(File output, long duration);
}
