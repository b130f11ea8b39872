package com.bytedance.ttgame.module.voice.api;

/**
 * 语音消息错误类型
 */
public class VoiceErrorConstants {

    /**
     * 录音时长太短
     */
    public static final int ERROR_RECORD_TOO_SHORT = -101;

    /**
     * 正在录音
     */
    public static final int ERROR_RECORDING = -102;

    /**
     * 上传失败
     */
    public static final int ERROR_UPLOAD_FAIL = -103;

    /**
     * 正在播放
     */
    public static final int ERROR_PLAYING = -201;

    /**
     * 下载失败
     */
    public static final int ERROR_DOWNLOAD_FAIL = -202;

}
