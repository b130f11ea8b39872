package com.bytedance.ttgame.module.voice.api;

import java.io.File;

/**
 * 播放语音回调接口
 */
public interface IPlayVoiceListener {

    /**
     * 开始播放
     *
     * @param voiceId 音频id
     */
    default void onStart(String voiceId) {
    }

    /**
     * 播放完成
     *
     * @param voiceId 音频id
     */
    default void onComplete(String voiceId) {
    }

    /**
     * 播放失败
     *
     * @param errorCode 错误码（VoiceErrorConstants）
     * @param msg       错误信息
     */
    default void onError(int errorCode, String msg) {
    }

    /**
     * 音频下载完成
     *
     * @param voiceId 音频id
     * @param file    下载的文件
     */
    default void onDownloaded(String voiceId, File file) {
    }
}
