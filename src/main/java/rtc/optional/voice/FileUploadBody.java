/*
 * Streams a file as an OkHttp request body in 4 KB chunks and reports upload progress and errors
 * to an optional TransferCallback; contentLength is taken from the file size.
 */
package rtc.optional.voice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;

import timber.log.Timber;

public class FileUploadBody extends RequestBody {
    private static final String TAG = "UploadRequestBody";

    private static final int BUFFER_SIZE = 1024 * 4;

    private File file;
    private TransferCallback listener;

    public FileUploadBody(File file, TransferCallback listener) {
        this.file = file;
        this.listener = listener;
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("multipart/form-data");
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Held as a double so update / total is a fractional division; an empty file never enters
        // the loop, so no division by zero occurs.
        double total = file.length();
        Timber.tag(TAG).d("writeTo: total:" + (total/1024/1024));
        byte[] temp = new byte[BUFFER_SIZE];
        int length;

        FileInputStream in = new FileInputStream(file);
        long update = 0L;

        try {
            while ((length = in.read(temp)) != -1) {
                if (listener != null) {
                    // Progress is reported before the chunk is counted: for a 10000-byte file the
                    // values are 0, 0.4096 and 0.8192.
                    listener.onProgress(update / total);
                }
                update += length;
                sink.write(temp, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
            throw e;
        } finally {
            in.close();
        }
    }
}
