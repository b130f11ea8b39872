/*
 * Fluent holder for one download's inputs, where each setter returns this so calls chain. Its
 * getters feed both its own run() and DownloadManager.download, which reads context, url, file
 * name and save directory instead of the client and TransferCallback.
 */
package rtc.optional.voice;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;

import java.io.File;

/**
 * run() downloads url into saveDir/fileName through the client.
 */
public class DownloadTask extends BaseTask {
    private static final String TAG = "UploadTask";

    private String url;
    private String fileName;
    private String saveDir;
    /**
     * TransferCallback passed to the client in run(); it may be null, and NetworkClient checks for
     * that before each callback.
     */
    private TransferCallback listener;
    private IDownloadListener downloadListener;
    private Context context;

    public DownloadTask setContext(Context context) {
        this.context = context;
        return this;
    }

    public DownloadTask setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadTask setSaveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public DownloadTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadTask setListener(TransferCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Replaces the NetworkClient made by BaseTask's constructor; setting null makes run() do
     * nothing.
     */
    public DownloadTask setClient(FileTransfer client) {
        this.client = client;
        return this;
    }

    public DownloadTask setDownloadListener(IDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getUrl() {
        return url;
    }

    public TransferCallback getListener() {
        return listener;
    }

    public FileTransfer getClient() {
        return client;
    }

    public IDownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * Runs on whichever thread executes the task, such as a TaskProcessor pool thread; with the
     * default NetworkClient, the transfer blocks that thread until it ends.
     */
    @Override
    public void run() {
        super.run();
        if (getClient() != null) {
            // The directory is made before the File is built, so the client can open the target
            // for writing.
            if (!AudioUtils.isExistingDir(saveDir)) {
                AudioUtils.ensureDir(saveDir);
            }
            File targetFile = new File(saveDir, fileName);
            getClient().download(getUrl(), targetFile, getListener());
        }
    }
}
