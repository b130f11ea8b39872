/*
 * Blocking HTTP transfers over one OkHttpClient per instance. download streams a GET response to a
 * file in 2048-byte chunks with fractional progress. upload posts a multipart form with the file,
 * an md5 part and a fixed file_type, then reads a JSON reply. Outcomes reach the callback as
 * onSuccess, onFailure (non-success HTTP status or non-zero status_code) or onError (exceptions).
 * Call.execute blocks the calling thread for the whole transfer.
 */
package rtc.optional.voice;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

public class NetworkClient implements FileTransfer {
    private static final String TAG = "NetworkHandler";
    /**
     * Used for connect, write and read alike, so each phase may wait up to 60 seconds.
     */
    public static final int TIMEOUT_MS = 60000;
    private OkHttpClient client;

    public NetworkClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    @Override
    public void download(String url, File target, TransferCallback callback) {
        Timber.tag(TAG).e("start download");
        // createGetRequest runs before the try, so a url that URI.create rejects throws to the
        // caller instead of reaching the callback.
        Request request = createGetRequest(url);
        Call call = client.newCall(request);
        InputStream inputStream = null;
        byte[] buffer = new byte[2048];
        FileOutputStream outputStream = null;
        try {
            Response response = call.execute();
            if (response == null) {
                if (callback != null) callback.onError(new IllegalArgumentException("response is null"));
                return;
            }
            // A non-success status reports e.g. "download failed, HTTP 404"; the target file is
            // not opened, because that happens after this check.
            if (!response.isSuccessful()) {
                response.close();
                if (callback != null) callback.onFailure("download failed, HTTP " + response.code());
                return;
            }
            inputStream = response.body().byteStream();
            // FileOutputStream replaces any existing content of target.
            outputStream = new FileOutputStream(target);

            int len;
            // A double, so the division gives a fraction: 4096 of 8192 bytes yields 0.5.
            double totalLen = 0;
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported.
            long contentLength = response.body().contentLength();
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                totalLen += len;
                double progress = totalLen / contentLength;
                if (callback != null && contentLength > 0) callback.onProgress(progress);
            }
            outputStream.flush();
            // The first argument is the request url here, while upload passes the server's data
            // string in that place.
            if (callback != null) callback.onSuccess(url, target.getPath());
        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onError(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onError(e);
                }
            }
        }
    }

    @Override
    public void upload(String url, String filePath, TransferCallback callback) {
        Timber.tag(TAG).e("start upload");

        File f = new File(filePath);
        // A missing, non-regular or empty file fails before any request is built.
        if (!f.exists() || !f.isFile() || f.length() == 0) {
            if (callback != null)
                callback.onError(new IllegalArgumentException("file is invalid"));
            return;
        }

        // Also outside the try, so a malformed url or a failure while building the body throws to
        // the caller; the callback is also handed to FileUploadBody.
        Request request = createUploadRequest(url, f, callback);
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response == null) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("response is null"));
                }
                return;
            }

            // The body is parsed as JSON whatever the HTTP status; a non-JSON body throws
            // JSONException, which the catch reports through onError.
            JSONObject jsonObject = new JSONObject(response.body().string());

            // A reply without status_code keeps -1 and goes to onFailure with the whole JSON text.
            int statusCode = -1;
            if (jsonObject.has("status_code")) {
                statusCode = jsonObject.optInt("status_code");
            }

            // Only status_code 0 counts as success.
            if (statusCode == 0) {
                // getString throws when data is missing; that lands in the catch below, which
                // reports it through onError.
                String data = jsonObject.getString("data");
                if (callback != null)
                    callback.onSuccess(data, filePath);
            } else {
                if (callback != null) callback.onFailure(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(e);
        }
    }

    private Request createGetRequest(String url) {
        // The Host header is set from the url's host alone, without the port.
        URI uri = URI.create(url);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Host", uri.getHost());
        return builder.build();
    }

    private Request createUploadRequest(String url, File file, TransferCallback callback) {
        URI uri = URI.create(url);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        FileUploadBody body = new FileUploadBody(file, callback);
        builder.addFormDataPart("file", file.getName(), body);
        // The md5 part is computed from the file before the request is sent.
        builder.addFormDataPart("md5", Md5Utils.computeMd5(file));
        // Every upload sends the same fixed file_type value.
        builder.addFormDataPart("file_type", "mpeg");
        return new Request.Builder().url(url)
                .post(builder.build())
                .addHeader("Host", uri.getHost())
                .build();
    }
}
