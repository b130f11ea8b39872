package rtc.optional.voice;

import java.io.File;

/**
 * Moves one file to or from a URL.
 */
public interface FileTransfer {
    void download(String url, File target, TransferCallback callback);

    void upload(String url, String filePath, TransferCallback callback);
}
