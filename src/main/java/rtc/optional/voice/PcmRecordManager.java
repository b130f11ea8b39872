/*
 * Records mono PCM with AudioRecord and turns it into a WAV file. start prepares the AudioRecord
 * on the caller's thread, marks status STATUS_START and queues a task on a single-thread executor
 * that starts capture and writes buffers to a .pcm file while status stays STATUS_START.
 * stopRecording stops capture and sets STATUS_STOP on the caller's thread, which ends that loop.
 * It then queues a task that runs after the write task, prefixes a 44-byte WAV header, releases
 * the recorder and reports too-short, cancel, completion or error. The volatile status carries
 * this handshake between the threads.
 */
package rtc.optional.voice;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class PcmRecordManager implements RecordManager {
    private static final String TAG = "{VoiceMessage}";

    /**
     * Reported through onError when a recording is shorter than minDuration; it has the same value
     * as RecordManager.ERROR_CODE.
     */
    public static final int ERROR_TOO_SHORT = -1;

    private static final int MIC_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;

    // 指定缓冲区大小，调用AudioRecord类的getMinBufferSize方法可以获得
    private int bufferSize = 0;

    private AudioRecord audioRecord;
    /**
     * Goes from NO_READY to READY in prepareRecorder, READY to START in start, START to STOP in
     * stopRecording, and back to NO_READY in releaseRecorder; the write loop and stopRecording
     * read it across threads.
     */
    private volatile RecordStatus status = RecordStatus.STATUS_NO_READY;

    private RecordListener listener;
    private ExecutorService executor;

    private RecorderConfig config;

    private int minDuration = 1000;
    private int maxDuration = 1000 * 60;
    /**
     * Kept apart from status for isRecording: set at start before preparing, and cleared by the
     * stop task or by a failed start task.
     */
    private volatile boolean recording;
    private long startTime;
    private long duration;
    /**
     * The raw capture file, outputDir + fileName + ".pcm"; convertToWav deletes it once the WAV is
     * written.
     */
    private File pcmFile;
    private File outputFile;
    private CountDownTimer timer;

    /**
     * 录音的状态
     */
    public enum RecordStatus {
        STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
    }

    @SuppressLint("CI_NotAllowInvokeExecutorsMethods")
    public PcmRecordManager() {
        executor = Executors.newSingleThreadExecutor();
        config = new RecorderConfig();
    }

    @Override
    public void setConfig(RecorderConfig config) {
        this.config = config;
        listener = config.getListener();
    }

    @Override
    public void start() {
        // Guards on status, not recording, so after a failed prepare a new start is let through
        // even while recording is still true.
        if (status == RecordStatus.STATUS_START) {
            Timber.tag(TAG).i("AudioRecorder: already started");
            return;
        }
        Timber.tag(TAG).i("AudioRecorder: start");
        recording = true;

        if (listener != null) {
            listener.onStart();
        }

        // The timer counts down the config's maxDuration. It is built again when that differs from
        // the maxDuration the last prepareRecorder loaded.
        initTimer();
        ensureExecutor();
        prepareRecorder();
        // Started here on the caller's thread, so a stop right after start is not ignored.
        startTime = SystemClock.uptimeMillis();
        // Only a successful prepare leaves STATUS_READY; after a failure status stays
        // STATUS_NO_READY, so stopRecording returns early.
        if (status == RecordStatus.STATUS_READY) {
            status = RecordStatus.STATUS_START;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    timer.start();
                    // 开始录音并写入PCM文件
                    audioRecord.startRecording();
                    // Blocks in the read loop until stopRecording or releaseRecorder moves status
                    // away from STATUS_START.
                    writePcmData();
                } catch (Exception e) {
                    e.printStackTrace();
                    timer.cancel();
                    // Releases without shutting the executor down so later starts and stops can
                    // still queue work.
                    releaseRecorder(false);
                    recording = false;
                    if (listener != null) {
                        listener.onError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
                    }
                }
            }
        });
    }

    private void initTimer() {
        if (timer != null && maxDuration == config.getMaxDuration()) {
            return;
        }

        timer = new CountDownTimer(config.getMaxDuration(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only ticks with ten seconds or less left reach the listener.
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
                // A timeout is a normal stop, so a recording that is long enough is still
                // converted and completed.
                stop();
            }
        };
    }

    @SuppressLint("CI_NotAllowInvokeExecutorsMethods")
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    private void prepareRecorder() {
        Timber.tag(TAG).i("prepare");
        try {
            int sr = config.getSampleRate();
            int encoding = config.getAudioSource();
            // Uses the minimum buffer for this rate, mono channel and encoding, and writePcmData
            // reads in chunks of the same size.
            bufferSize = AudioRecord.getMinBufferSize(sr, CHANNEL_MONO, encoding);
            audioRecord = new AudioRecord(MIC_SOURCE, sr, CHANNEL_MONO, encoding, bufferSize);

            status = RecordStatus.STATUS_READY;

            // Listener and limits are refreshed from the config only when construction succeeds.
            listener = config.getListener();
            minDuration = config.getInterval();
            maxDuration = config.getMaxDuration();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure audioRecord is null and status is back to STATUS_NO_READY. The worker's
            // startRecording then throws into its catch, which reports onError.
            releaseRecorder(false);
        }
    }

    private void writePcmData() {
        byte[] data = new byte[bufferSize];
        String pcm;

        FileOutputStream fos = null;
        try {
            // Both names come from one base: with outputDir "/d/" and fileName "a.wav", PCM goes
            // to /d/a.wav.pcm and the WAV to /d/a.wav.
            pcm = config.getOutputDir() + config.getFileName() + ".pcm";
            pcmFile = new File(pcm);
            outputFile = new File(config.getOutputDir() + config.getFileName());
            if (!pcmFile.getParentFile().exists()) {
                pcmFile.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(pcmFile);// 建立一个可存取字节的文件
        } catch (FileNotFoundException e) {
            // If the PCM file cannot be opened, fos stays null and the loop below still drains the
            // recorder but writes nothing; convertToWav returns false when no PCM file exists.
            Timber.tag(TAG).e("AudioRecorder", e.getMessage());
        }

        while (status == RecordStatus.STATUS_START) {// 当前状态为“录音状态”时持续读取
            int read = audioRecord.read(data, 0, bufferSize);//将录音的音频数据读入到data
            // Results of zero or less are skipped; write failures are logged and the loop goes on.
            if (read > 0) {
                if (fos != null) {
                    try {
                        fos.write(data, 0, read);
                    } catch (IOException e) {
                        Timber.tag(TAG).e("AudioRecorder", e.getMessage());
                    }
                }
            }
        }

        IoUtils.closeQuietly(fos);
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
        // A stop after the recorder could not be prepared does nothing.
        if (status == RecordStatus.STATUS_NO_READY || status == RecordStatus.STATUS_READY) {
            Timber.tag(TAG).i("needn't to stop, status:");
            return;
        }

        if (status == RecordStatus.STATUS_STOP) {
            Timber.tag(TAG).i("already stopped");
            return;
        }
        Timber.tag(TAG).i("stop");

        ensureExecutor();

        // Stopping capture and setting STATUS_STOP here, on the caller's thread, ends the worker's
        // loop so the write task can close the PCM file.
        audioRecord.stop();
        status = RecordStatus.STATUS_STOP;

        // Measured at the stop call against the startTime set in start, before any queued work
        // runs.
        duration = SystemClock.uptimeMillis() - startTime;

        // Queued behind the start task on the single thread, so conversion begins only after
        // writePcmData has returned and closed the PCM file.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
                // 文件格式转换：PCM -> WAV
                boolean converted = convertToWav(pcmFile, outputFile);

                releaseRecorder(false);

                recording = false;
                // Too-short wins over cancel: with minDuration 1000, a cancel 600 ms after start
                // deletes the WAV and reports ERROR_TOO_SHORT instead of onCancel.
                if (duration < minDuration) {
                    if (outputFile != null) {
                        outputFile.delete();
                    }
                    if (listener != null) {
                        listener.onError(ERROR_TOO_SHORT);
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
                    // onComplete is reached only when the WAV was written, with the duration in
                    // milliseconds.
                    if (converted) {
                        listener.onComplete(outputFile, duration);
                    } else {
                        listener.onError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        releaseRecorder(true);
    }


    /**
     * Sets STATUS_NO_READY even when no recorder exists; shutdown is true only from release.
     */
    private void releaseRecorder(boolean shutdown) {
        Timber.tag(TAG).i("release");
        try {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            status = RecordStatus.STATUS_NO_READY;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (executor != null && shutdown) {
            executor.shutdown();
            executor = null;
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 这里得到可播放的音频文件
     */
    private boolean convertToWav(File in, File out) {
        if ((in == null) || (!in.exists())) {
            return false;
        }

        if (out == null) {
            return false;
        }

        // The PCM length is held as an int; the header stores it as dataSize, and chunkSize adds
        // the 36 header bytes that follow the RIFF size field.
        int length = (int) in.length();

        // The header fixes channelCount at 1 and bitsPerSample at 16; at 16000 Hz blockAlign is
        // 1*16/8 = 2 and byteRate is 2*16000 = 32000.
        WavHeader wavHeader = new WavHeader();

        /** wav total byte length minus 8 */
        wavHeader.chunkSize = length + 36;

        /** fmt chunk byte size,also 16 for PCM */
        wavHeader.fmtSize = 16;

        /** format code,1 for PCM 8bit/16bit,6 for 8bit A law,7 for 8bit u law */
        wavHeader.audioFormat = 1;

        /** number of channels, 1 for mono,2 for stereo */
        wavHeader.channelCount = 1;

        /**sample rate (average) */
        wavHeader.sampleRate = config.getSampleRate();

        /** bits of sample,8 for 8bit,16 for 16bit ...8bit is unsigned */
        wavHeader.bitsPerSample = 16;

        /** bytes per sample frame, that is channelCount*bitsPerSample/8 */
        wavHeader.blockAlign = (short) (wavHeader.channelCount * wavHeader.bitsPerSample / 8);

        /** bytes per second, that is blockAlign*sampleRate */
        wavHeader.byteRate = (wavHeader.blockAlign * wavHeader.sampleRate);

        wavHeader.dataSize = length;

        byte[] h = wavHeader.toBytes();
        if (h.length != 44) // WAV标准，头部应该是44字节
        {
            return false;
        }

        if (out.exists()) {
            out.delete();
        }

        InputStream pcmIn = null;
        OutputStream wavOut = null;
        try {
            byte[] buf = new byte[8192];
            wavOut = new BufferedOutputStream(new FileOutputStream(out));

            // 写入WAV头，然后写入PCM数据
            wavOut.write(h, 0, h.length);
            // The PCM bytes are copied unchanged after the header, in 8 KB blocks.
            pcmIn = new BufferedInputStream(new FileInputStream(in));
            for (int readCount = pcmIn.read(buf); readCount != -1; readCount = pcmIn.read(buf)) {
                wavOut.write(buf, 0, readCount);
            }

            //删除PCM文件
            in.delete();

            return true;
        } catch (IOException e) {
            // After an IOException the PCM file is kept and false goes back to the stop task,
            // which reports an error unless the recording was too short or cancelled.
            Timber.tag(TAG).w(e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(pcmIn);
            IoUtils.closeQuietly(wavOut);
        }
    }
}
