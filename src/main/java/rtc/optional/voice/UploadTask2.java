package rtc.optional.voice;

import android.content.Context;

import timber.log.Timber;

public class UploadTask2 extends BaseTask {
    private static final String TAG = "UploadTask";

    private Context context;
    private String filePath;
    private String url;
    private UploadListener listener;

    public UploadTask2 setContext(Context context) {
        this.context = context;
        return this;
    }

    public UploadTask2 setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public UploadTask2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public UploadTask2 setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stored in the client field of BaseTask.
     */
    public UploadTask2 setUploader(Uploader client) {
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

    public UploadListener getListener() {
        return listener;
    }

    public Uploader getUploader() {
        return client;
    }

    @Override
    public void run() {
        // Base behaviour runs first.
        super.run();
        Timber.tag(TAG).e("start upload");

        // With no uploader set, nothing is uploaded and the listener gets no callback.
        if (client != null) {
            client.upload(url, filePath, listener);
        }
    }
}
