/*
 * Collects the settings for one download by passing each setter straight through to a single
 * DownloadTask, and returns this so the calls can be chained.
 */
package rtc.optional.voice;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;

/**
 * Fills one DownloadTask; build returns that same instance, so later setters still change tasks
 * already built.
 */
public class DownloadTaskBuilder {

    /**
     * Each setter writes here at once, so setter order only matters when the same setter is called
     * twice, and then the later value wins.
     */
    private DownloadTask task = new DownloadTask();

    public DownloadTaskBuilder setContext(Context context) {
        task.setContext(context);
        return this;
    }

    public DownloadTaskBuilder setFileName(String fileName) {
        task.setFileName(fileName);
        return this;
    }

    public DownloadTaskBuilder setSaveDir(String saveDir) {
        task.setSaveDir(saveDir);
        return this;
    }

    public DownloadTaskBuilder setUrl(String url) {
        task.setUrl(url);
        return this;
    }

    public DownloadTaskBuilder setListener(TransferCallback listener) {
        task.setListener(listener);
        return this;
    }

    public DownloadTaskBuilder setDownloadListener(IDownloadListener listener) {
        task.setDownloadListener(listener);
        return this;
    }

    public DownloadTask build() {
        return task;
    }

}
