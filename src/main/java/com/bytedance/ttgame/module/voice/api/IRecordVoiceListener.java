package com.bytedance.ttgame.module.voice.api;

/**
 * 录制语音回调接口
 */
public interface IRecordVoiceListener {

    /**
     * 录音开始之前
     */
    default void onStart() {
    }

    /**
     * 录音进度
     *
     * @param millisUntilFinished 当前录音进度(毫秒为单位)
     */
    default void onTick(long millisUntilFinished) {
    }

    /**
     * 录音达最大时间，计时结束
     */
    default void onTickFinish() {
    }

    /**
     * 录音完成
     *
     * @param duration 录音时长（毫秒为单位）
     */
    default void onComplete(long duration) {
    }

    /**
     * 录音失败
     *
     * @param errorCode 错误码
     * @param msg       错误信息
     */
    default void onError(int errorCode, String msg) {
    }

    /**
     * 上传成功
     *
     * @param voiceId 音频id
     */
    default void onUploadSuccess(String voiceId) {
    }
}
