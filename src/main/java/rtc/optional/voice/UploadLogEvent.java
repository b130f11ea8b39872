package rtc.optional.voice;

/**
 * Upload log to server event.
 */
public class UploadLogEvent {
    // Is it upload successfully.
    public boolean isSuccess;

    /**
     * Carries only the outcome of the log upload.
     */
    public UploadLogEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public String toString() {
        return "UploadLogEvent{" +
                "isSuccess='" + isSuccess + '\'' +
                '}';
    }
}
