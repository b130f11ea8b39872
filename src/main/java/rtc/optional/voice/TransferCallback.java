package rtc.optional.voice;

/**
 * Progress and outcome of one FileTransfer upload or download.
 */
public interface TransferCallback {
    void onProgress(double progress);

    void onSuccess(String result, String path);

    void onFailure(String message);

    void onError(Exception e);
}
