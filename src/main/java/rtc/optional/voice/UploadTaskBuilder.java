package rtc.optional.voice;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;

/**
 * Fills one UploadTask; build returns that same instance, so later setters still change tasks
 * already built.
 */
public class UploadTaskBuilder {

    private UploadTask task = new UploadTask();

    public UploadTaskBuilder setContext(Context context) {
        task.setContext(context);
        return this;
    }

    public UploadTaskBuilder setFileName(String fileName) {
        task.setFileName(fileName);
        return this;
    }

    public UploadTaskBuilder setSaveDir(String saveDir) {
        task.setSaveDir(saveDir);
        return this;
    }

    public UploadTaskBuilder setUrl(String url) {
        task.setUrl(url);
        return this;
    }

    public UploadTaskBuilder setListener(TransferCallback listener) {
        task.setListener(listener);
        return this;
    }

    public UploadTaskBuilder setDownloadListener(IDownloadListener listener) {
        task.setDownloadListener(listener);
        return this;
    }

    public UploadTask build() {
        return task;
    }

}
