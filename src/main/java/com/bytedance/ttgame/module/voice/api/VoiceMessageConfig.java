/*
 * Holds the settings for the voice message service: the required storage path, expiry length and
 * unit, play mode, and optional play and record listeners. Instances are made only through
 * Builder, whose build step rejects an empty store path, and the config exposes getters only.
 * VoiceMessageService.initWithConfig checks the path again and keeps the config until release.
 */
package com.bytedance.ttgame.module.voice.api;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public class VoiceMessageConfig {
    // 扬声器模式
    public static final int PLAY_MODE_DEFAULT = 0; //默认模式
    public static final int PLAY_MODE_SPEAKERPHONE = 1; //扬声器模式

    private String mToken; //语音生命周期token ！！！废弃
    private String mVoiceStorePath; //语音文件存储地址
    private long mExpireTime; //语音文件意义有效时长，默认30，单位DAYS（天）
    private TimeUnit mUnit; //时间单位，默认DAYS
    private int mPlayMode; //扬声器模式，默认PLAY_MODE_DEFAULT


    private IPlayVoiceListener mPlayVoiceListener; //放音回调接口
    private IRecordVoiceListener mRecordVoiceListener; //录音回调接口

    /**
     * Copies every builder field once, so later builder changes do not affect an instance already
     * built.
     */
    private VoiceMessageConfig(Builder builder) {
        this.mToken = builder.token;
        this.mVoiceStorePath = builder.voiceStorePath;
        this.mExpireTime = builder.expireTime;
        this.mUnit = builder.unit;
        this.mPlayMode = builder.playMode;
        this.mPlayVoiceListener = builder.playListener;
        this.mRecordVoiceListener = builder.recordListener;
    }

    /**
     * Returns whatever token was set on the builder, or null when none was.
     */
    @Deprecated
    public String getToken() {
        return mToken;
    }

    public String getVoiceStorePath() {
        return mVoiceStorePath;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public TimeUnit getUnit() {
        return mUnit;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public IPlayVoiceListener getPlayVoiceListener() {
        return mPlayVoiceListener;
    }

    public IRecordVoiceListener getRecordVoiceListener() {
        return mRecordVoiceListener;
    }

    public static class Builder {

        String token;
        String voiceStorePath;
        /**
         * Unset values default to 30 days and PLAY_MODE_DEFAULT; both listeners stay null unless
         * set, so code reading them through the getters must allow for null.
         */
        long expireTime = 30;
        TimeUnit unit = TimeUnit.DAYS;
        int playMode = PLAY_MODE_DEFAULT;

        IPlayVoiceListener playListener;
        IRecordVoiceListener recordListener;

        /**
         * 语音生命周期token
         * 注：该参数已废弃无需设置
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * @param voiceStorePath 语音文件存储路径
         */
        public Builder setVoiceStorePath(String voiceStorePath) {
            this.voiceStorePath = voiceStorePath;
            return this;
        }

        /**
         * @param expireTime 音频失效时长
         * @param unit       TimeUnit 时间单位
         */
        public Builder setExpireTime(long expireTime, TimeUnit unit) {
            // Length and unit are set together, so a call such as setExpireTime(7, TimeUnit.DAYS)
            // replaces both defaults at once.
            this.expireTime = expireTime;
            this.unit = unit;
            return this;
        }

        /**
         * @param playMode PLAY_MODE_DEFAULT/PLAY_MODE_SPEAKERPHONE
         */
        public Builder setPlayMode(int playMode) {
            // Stored as given; the value is not checked against the two PLAY_MODE constants.
            this.playMode = playMode;
            return this;
        }

        public Builder setPlayVoiceListener(IPlayVoiceListener listener) {
            playListener = listener;
            return this;
        }

        public Builder setRecordVoiceListener(IRecordVoiceListener listener) {
            recordListener = listener;
            return this;
        }

        public VoiceMessageConfig build() {
            // Null and empty paths are both rejected here, so a built config always has a
            // non-empty store path.
            if (TextUtils.isEmpty(voiceStorePath)) {
                throw new IllegalArgumentException("voiceStorePath can't be null or empty.");
            }
            return new VoiceMessageConfig(this);
        }
    }
}
