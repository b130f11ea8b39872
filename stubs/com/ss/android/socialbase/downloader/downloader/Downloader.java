// Stand-in for the downloader library: fetches a URL with OkHttp into savePath/name on its own
// thread and tells the listener on the main thread.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.depend.IDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String url;
    private String name;
    private String savePath;
    private IDownloadListener listener;

    public static Downloader with(Context context) {
        return new Downloader();
    }

    public Downloader url(String url) {
        this.url = url;
        return this;
    }

    public Downloader name(String name) {
        this.name = name;
        return this;
    }

    public Downloader savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public Downloader mainThreadListener(IDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void download() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(savePath, name);
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("HTTP " + response.code() + " " + response.message());
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                }
                if (listener != null) {
                    main.post(() -> listener.onSuccess(file));
                }
            } catch (Exception e) {
                if (listener != null) {
                    main.post(() -> listener.onFailure(e));
                }
            }
        }, "Downloader").start();
    }
}
