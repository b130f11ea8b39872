// Stand-in for the downloader library's listener: where a finished download was saved, or why it failed.
package com.ss.android.socialbase.downloader.depend;

import java.io.File;

public interface IDownloadListener {
    default void onSuccess(File file) {
    }

    default void onFailure(Exception e) {
    }
}
