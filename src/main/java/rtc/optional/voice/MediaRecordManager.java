/*
 * Records audio with MediaRecorder, keeping setup, start and stop on one single-thread executor.
 * start fires onStart on the caller's thread, then queues a task that resets, configures and
 * starts the recorder and launches a countdown of the configured maximum. stop and cancel queue a
 * task that stops the recorder and chooses between the too-short error, cancel and completion.
 * Since the executor runs tasks in submission order, a stop queued after a start runs after it.
 * The volatile recording flag, shared by caller and worker, guards against repeated start or stop
 * calls.
 */
package rtc.optional.voice;

import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * 操作流程
 * 1. new MediaRecord()
 * 2. setAudioSource() // 必须要在setOutputFormat之前调用
 * 3. setOutputFormat()
 * 4. setAudioEncoder() // 必须要在setOutputFormat之后调用
 * 5. prepare()
 * 6. start()
 * //  录制工作
 * 7. stop()
 * 8. reset()
 * 9. release() 必须要释放
 */
public class MediaRecordManager implements MediaRecorder.OnErrorListener, RecordManager {
    private static final String TAG = "MediaRecordManager";

    private MediaRecorder recorder;
    private RecordListener listener;
    private ExecutorService executor;

    private RecorderConfig config;

    /**
     * Recordings shorter than this many milliseconds are deleted and reported as ERROR_CODE;
     * prepareRecorder replaces the default with the config's interval.
     */
    private int minDuration = 1000;
    private int maxDuration = 1000 * 60;
    /**
     * Set true by start on the caller's thread and cleared on the worker, hence volatile; start
     * and stopRecording both return early based on it.
     */
    private volatile boolean recording;
    /**
     * Taken on the worker just before recorder.start, so duration leaves out the time spent
     * preparing.
     */
    private long startTime;
    private long duration;
    private File outputFile;
    private CountDownTimer timer;

    public MediaRecordManager() {
        executor = Executors.newSingleThreadExecutor();
        recorder = new MediaRecorder();
        config = new RecorderConfig();
    }

    private void prepareRecorder() {
        Timber.tag(TAG).i("prepare");
        try {
            // releaseRecorder nulls the recorder after a failure or release, so a new one is built
            // here for the next start.
            if (recorder == null) {
                recorder = new MediaRecorder();
            }

            recorder.setAudioSource(config.getChannelCount());
            recorder.setOutputFormat(config.getAudioFormat());
            recorder.setAudioSamplingRate(config.getSampleRate());
            recorder.setAudioEncoder(config.getAudioSource());
            recorder.setAudioEncodingBitRate(config.getBitRate());
            recorder.setOnErrorListener(this);

            // Directory and name are joined with no separator, so outputDir must end with a slash,
            // as getRecordDir's path does.
            String path = config.getOutputDir() + config.getFileName();
            outputFile = new File(path);
            if (!outputFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.getParentFile().mkdirs();
            }
            //noinspection ResultOfMethodCallIgnored
            outputFile.createNewFile();

            recorder.setOutputFile(outputFile.getPath());

            listener = config.getListener();

            recorder.prepare();

            // Loaded only when prepare succeeds, so a failed start keeps the previous limits.
            minDuration = config.getInterval();
            maxDuration = config.getMaxDuration();
        } catch (Exception e) {
            e.printStackTrace();
            // Leaves recorder null without shutting the executor down; the start task then calls
            // start on null, and its catch reports onError with MEDIA_RECORDER_ERROR_UNKNOWN.
            releaseRecorder(false);
        }
    }

    @Override
    public void setConfig(RecorderConfig config) {
        this.config = config;
        listener = config.getListener();
    }

    @Override
    public void start() {
        if (recording) {
            Timber.tag(TAG).i("already started");
            return;
        }
        Timber.tag(TAG).i("start");
        // Set before the task is queued, so a stop called right away is accepted and queued behind
        // the start.
        recording = true;

        if (listener != null) {
            listener.onStart();
        }

        // Counts down the config's maxDuration. Built again when that differs from the maxDuration
        // the last successful prepareRecorder loaded.
        if (timer == null || maxDuration != config.getMaxDuration()) {
            timer = new CountDownTimer(config.getMaxDuration(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Only ticks with 10000 ms or less left reach the listener, so with a 60000 ms
                    // maximum the first fifty seconds pass silently.
                    if (millisUntilFinished > 1000 * 10) {
                        return;
                    }

                    if (listener != null) {
                        listener.onTick(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    // A timeout ends as a normal stop, not a cancel, so a recording that is long
                    // enough still completes with its file.
                    stop();
                }
            };
        }

        // release shuts the executor down and nulls it, so a new one is made for a start after
        // release.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (recorder != null) {
                        // Resetting returns a reused recorder to its initial state so
                        // prepareRecorder can configure it again.
                        recorder.reset();
                    }
                    prepareRecorder();

                    startTime = SystemClock.uptimeMillis();
                    recorder.start();

                    timer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    recording = false;
                    if (listener != null) {
                        listener.onError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        stopRecording(false);
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void cancel() {
        stopRecording(true);
    }

    private void stopRecording(final boolean cancel) {
        if (!recording) {
            Timber.tag(TAG).i("already stopped");
            return;
        }
        Timber.tag(TAG).i("stop");

        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    // 由于没有数据采集时直接stop()会抛出异常（RuntimeException）
                    recorder.stop();

                    recorder.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Measured when this task runs, from the startTime the start task recorded.
                duration = SystemClock.uptimeMillis() - startTime;
                recording = false;
                // Too-short is checked before cancel, so cancelling a recording under minDuration
                // reports onError(ERROR_CODE), not onCancel; with minDuration 1000, a stop at 800
                // ms deletes the file and reports -1.
                if (duration < minDuration) {
                    if (outputFile != null) {
                        outputFile.delete();
                    }
                    if (listener != null) {
                        listener.onError(ERROR_CODE);
                    }
                    return;
                }

                if (cancel) {
                    if (outputFile != null) {
                        outputFile.delete();
                    }
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }

                if (listener != null) {
                    listener.onComplete(outputFile, duration);
                }
            }
        });
    }

    @Override
    public void release() {
        releaseRecorder(true);
    }


    /**
     * shutdown is true only from release; the failure path in prepareRecorder keeps the executor
     * so queued stop tasks can still run.
     */
    private void releaseRecorder(boolean shutdown) {
        Timber.tag(TAG).i("release");
        try {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (executor != null && shutdown) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * 获取当前音量
     */
    public int getVolumeLevel(int maxLevel) {
        // getMaxAmplitude gives the peak since its previous call; dividing by 600 and taking
        // 20*log10 yields a rough decibel value, so a peak of 32767 gives 54, then 34, and with
        // maxLevel 7 the result is 4. Peaks below 1200 give 0, which returns 1; louder input needs
        // a nonzero maxLevel.
        int volumeDB = recorder == null ? 0 : recorder.getMaxAmplitude() / 600;
        if (volumeDB > 1) {
            volumeDB = (int) (20 * Math.log10(volumeDB));
        } else {
            volumeDB = 0;
        }

        Timber.tag(TAG).i("volume db = " + volumeDB);
        return volumeDB == 0 ? 1 : volumeDB / maxLevel;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Called by MediaRecorder on a recording error; it cleans up directly on the calling
        // thread, not through the executor, deletes the partial file and forwards what as the
        // error code.
        Timber.tag(TAG).e("onError what = " + what + ", extra = " + extra);

        if (recorder != null) {
            try {
                recorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (outputFile != null) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        timer.cancel();
        recording = false;

        if (listener != null) {
            listener.onError(what);
        }
    }
}
