/*
 * Mutable recording settings with chaining setters and constructor defaults: mono 16-bit PCM at
 * 44100 Hz, a bit rate of 96000, maxDuration 60000 and interval 1000. As raw PCM that is 44100 ×
 * 16 × 1 = 705600 bits, or 88200 bytes, per second. Taking maxDuration as milliseconds, as the
 * builder's parameter names do, a full 60000 comes to 5292000 bytes. Setters store values as
 * given, with no check for zero or negative numbers.
 */
package rtc.optional.voice;

import android.media.AudioFormat;

public class RecorderConfig {

    private int maxDuration;
    /**
     * The only default set at the field; every other default is set in the constructor.
     */
    private int interval = 1000;
    private String outputDir;
    private String fileName;
    private RecordListener listener;

    private int channelCount;
    private int audioFormat;
    private int sampleRate;
    private int audioSource;
    private int bitRate;

    public RecorderConfig() {
        maxDuration = 60 * 1000;
        // Directory and file name are computed once per instance, so reusing one config for a
        // second recording keeps the same file name unless setFileName is called.
        outputDir = AudioUtils.getRecordDir();
        fileName = AudioUtils.createRecordFileName();
        channelCount = 1;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        sampleRate = 44100;
        audioSource = 3;
        bitRate = 96000;
    }

    //region setter
    public RecorderConfig setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public RecorderConfig setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public RecorderConfig setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    public RecorderConfig setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public RecorderConfig setListener(RecordListener listener) {
        this.listener = listener;
        return this;
    }

    public RecorderConfig setChannelCount(int channelCount) {
        this.channelCount = channelCount;
        return this;
    }

    public RecorderConfig setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
        return this;
    }

    public RecorderConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public RecorderConfig setAudioSource(int audioSource) {
        this.audioSource = audioSource;
        return this;
    }

    public RecorderConfig setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    //endregion

    //region getter

    public int getInterval() {
        return interval;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getFileName() {
        return fileName;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public RecordListener getListener() {
        return listener;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getBitRate() {
        return bitRate;
    }

    //endregion
}
