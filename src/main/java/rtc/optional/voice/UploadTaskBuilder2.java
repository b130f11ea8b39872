package rtc.optional.voice;

/**
 * Sets no uploader or context. Set those on the task from getTask, or run uploads nothing.
 */
public class UploadTaskBuilder2 {
    private UploadTask2 task;

    public UploadTaskBuilder2() {
        task = new UploadTask2();
    }

    public UploadTaskBuilder2 setFilePath(String filePath) {
        task.setFilePath(filePath);
        return this;
    }

    public UploadTaskBuilder2 setUrl(String url) {
        task.setUrl(url);
        return this;
    }

    public UploadTaskBuilder2 setListener(TransferCallback listener) {
        task.setListener(listener);
        return this;
    }

    public UploadTask2 getTask() {
        return task;
    }
}
