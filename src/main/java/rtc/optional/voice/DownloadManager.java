/*
 * Lazily created singleton, using double-checked locking on a volatile field, with two download
 * routes. submit hands a DownloadTask to TaskProcessor, which runs its run() one task at a time.
 * download drives the Downloader library with the task's context, url, file name and save
 * directory, passing listener through mainThreadListener.
 */
package rtc.optional.voice;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;

public class DownloadManager {
    private static volatile DownloadManager instance = null;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Returns at once; the task runs later on a TaskProcessor pool thread, after earlier submitted
     * tasks finish.
     */
    public void submit(DownloadTask task) {
        TaskProcessor.getInstance().execute(task);
    }

    public void download(DownloadTask task, IDownloadListener listener) {
        // The save directory is created first when missing, before Downloader is configured.
        if (!AudioUtils.isExistingDir(task.getSaveDir())) {
            AudioUtils.ensureDir(task.getSaveDir());
        }
        Downloader.with(task.getContext())
                .url(task.getUrl())
                .name(task.getFileName())
                .savePath(task.getSaveDir())
                .mainThreadListener(listener)
                .download();
    }

}
