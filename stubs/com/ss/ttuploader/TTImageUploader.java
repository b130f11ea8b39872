// Stand-in for the SDK's file uploader: POSTs each file's bytes to http://<domain>/upload (or the
// domain itself when it has a scheme) with the token's authorization and user key, on its own
// thread; the server answers {"key": ...} with the stored key.
package com.ss.ttuploader;

import com.google.gson.JsonParser;

import java.io.File;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TTImageUploader {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String[] paths = new String[0];
    private String userKey;
    private String authorization;
    private String domain;
    private String objectType;
    private TTImageUploaderListener listener;
    private volatile Call current;
    private volatile boolean stopped;

    public void setFilePath(int count, String[] filePaths) {
        paths = java.util.Arrays.copyOf(filePaths, count);
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setImageUploadDomain(String domain) {
        this.domain = domain;
    }

    public void setListener(TTImageUploaderListener listener) {
        this.listener = listener;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void start() {
        new Thread(this::uploadAll, "TTImageUploader").start();
    }

    public void stop() {
        stopped = true;
        Call call = current;
        if (call != null) {
            call.cancel();
        }
    }

    private void uploadAll() {
        String url = (domain.contains("://") ? domain : "http://" + domain) + "/upload";
        for (String path : paths) {
            TTImageInfo info = new TTImageInfo();
            Request request = new Request.Builder().url(url)
                    .header("Authorization", String.valueOf(authorization))
                    .header("X-User-Key", String.valueOf(userKey))
                    .header("X-Object-Type", String.valueOf(objectType))
                    .post(RequestBody.create(MediaType.parse("application/octet-stream"), new File(path)))
                    .build();
            current = CLIENT.newCall(request);
            try (Response response = current.execute()) {
                if (response.isSuccessful()) {
                    info.mImageToskey = JsonParser.parseString(response.body().string())
                            .getAsJsonObject().get("key").getAsString();
                } else {
                    info.mErrcode = response.code();
                }
            } catch (Exception e) {
                info.mErrcode = -1;
            }
            if (stopped) {
                return;
            }
            report(info.mImageToskey != null ? 3 : 4, info);
            if (info.mImageToskey == null) {
                return;
            }
        }
        report(0, null);
    }

    private void report(int type, TTImageInfo info) {
        if (listener != null) {
            listener.onNotify(type, 0, info);
        }
    }
}
