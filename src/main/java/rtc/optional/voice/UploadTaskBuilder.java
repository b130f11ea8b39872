/*
 * Wraps one UploadTask created in the constructor. getTask returns that same instance, so later
 * setter calls still change a task already handed out; context and uploader can only be set on the
 * task itself.
 */
package rtc.optional.voice;

public class UploadTaskBuilder {
    private UploadTask task;

    public UploadTaskBuilder() {
        task = new UploadTask();
    }

    public UploadTaskBuilder setFilePath(String filePath) {
        task.setFilePath(filePath);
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

    public UploadTask getTask() {
        return task;
    }
}
