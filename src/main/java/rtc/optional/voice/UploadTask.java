/*
 * Fluent holder for one upload's url, file path and callback. run() hands them to the transfer
 * client, which is a NetworkClient from BaseTask unless setUploader replaces it.
 */
package rtc.optional.voice;

import android.content.Context;

import timber.log.Timber;

public class UploadTask extends BaseTask {
    private static final String TAG = "UploadTask";

    private Context context;
    private String filePath;
    private String url;
    private TransferCallback listener;

    public UploadTask setContext(Context context) {
        this.context = context;
        return this;
    }

    public UploadTask setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public UploadTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public UploadTask setListener(TransferCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Setting null makes run() skip the upload.
     */
    public UploadTask setUploader(FileTransfer client) {
        this.client = client;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public TransferCallback getListener() {
        return listener;
    }

    public FileTransfer getUploader() {
        return client;
    }

    @Override
    public void run() {
        super.run();
        Timber.tag(TAG).e("start upload");

        // With the default NetworkClient, this blocks the running thread, and an invalid file ends
        // in onError without a request.
        if (client != null) {
            client.upload(url, filePath, listener);
        }
    }
}
