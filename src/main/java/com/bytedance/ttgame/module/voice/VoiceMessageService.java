/*
 * Drives recording, uploading and playback of voice messages through a VoiceMessageManager,
 * passing itself to that manager as its listener. initWithConfig must come first and release ends
 * the session. The AtomicBoolean flag lets only one of several racing init or release calls take
 * effect, and a released service can be initialized again. Once per init it works out whether the
 * configured store path needs storage permission, and playback asks for that permission instead of
 * playing when it is missing.
 */
package com.bytedance.ttgame.module.voice;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.util.PermissionUtil;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import rtc.optional.voice.VoiceMessageListener;
import rtc.optional.voice.VoiceMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class VoiceMessageService implements IVoiceMessageService, VoiceMessageListener {
    private AtomicBoolean mInited = new AtomicBoolean(false);

    private static final int VOICE_REQUEST_PERMISSIONS_CODE = 9999;

    private VoiceMessageManager mVoiceMessageManager;
    private VoiceMessageConfig mVoiceConfig;

    /**
     * Kept from init until release and used as the context for permission checks and requests in
     * both play methods.
     */
    private Activity mActivity;
    /**
     * Computed once in initWithConfig, so a permission granted later is noticed only through the
     * hasPermissions check in play.
     */
    private boolean mIsNeedRequestPermission;

    @Override
    public void initWithConfig(Activity activity, VoiceMessageConfig config) {
        if (config == null || TextUtils.isEmpty(config.getVoiceStorePath())) {
            throw new IllegalArgumentException("config = null or config.getVoiceStorePath() = null.");
        }
        if (mInited.compareAndSet(false, true)) {
            logMethod("initWithConfig");
            mActivity = activity;
            // mVoiceConfig must be set before isNeedRequestPermission runs below, since that
            // method reads the store path from it.
            mVoiceConfig = config;
            mVoiceMessageManager = new VoiceMessageManager(activity, this);
            mIsNeedRequestPermission = isNeedRequestPermission(activity);
        }
    }

    @Override
    public void play(@NonNull String voiceId) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (TextUtils.isEmpty(voiceId)) {
            throw new IllegalArgumentException("voiceId = null.");
        }
        checkInited("play");
        // When permission is missing, the dialog is shown with VOICE_REQUEST_PERMISSIONS_CODE and
        // nothing is played; the caller must call play again after the grant.
        if (mIsNeedRequestPermission && !PermissionUtil.hasPermissions(mActivity, permissions)) {
            ActivityCompat.requestPermissions(mActivity, permissions, VOICE_REQUEST_PERMISSIONS_CODE);
            return;
        }
        if (mInited.get()) {
            logMethod("play");
            // Stopping first means a new request replaces what is currently playing instead of
            // overlapping it.
            mVoiceMessageManager.stopPlaying();
            mVoiceMessageManager.playVoice(voiceId);
        }
    }

    @Override
    public void play(List<String> voiceIds) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // An empty list is rejected the same way as null.
        if (voiceIds == null || voiceIds.isEmpty()) {
            throw new IllegalArgumentException("voiceIds = null.");
        }
        checkInited("playList");
        if (mIsNeedRequestPermission && !PermissionUtil.hasPermissions(mActivity, permissions)) {
            ActivityCompat.requestPermissions(mActivity, permissions, VOICE_REQUEST_PERMISSIONS_CODE);
            return;
        }
        if (mInited.get()) {
            logMethod("playList");
            mVoiceMessageManager.stopPlaying();
            ArrayList<String> voiceIdList = new ArrayList<>(voiceIds); //VoiceMessageManager方法参数要求ArrayList对象，所以复制成ArrayList后再传入
            mVoiceMessageManager.playQueue(voiceIdList);
        }
    }

    @Override
    public void stop() {
        checkInited("stop");
        if (mInited.get()) {
            logMethod("stop");
            mVoiceMessageManager.stopPlaying();
        }
    }

    @Override
    public void beginRecord() {
        checkInited("beginRecord");
        if (mInited.get()) {
            logMethod("beginRecord");
            mVoiceMessageManager.startRecording();
        }
    }

    @Override
    public void endRecordAndUpload() {
        checkInited("endRecordAndUpload");
        if (mInited.get()) {
            logMethod("endRecordAndUpload");
            mVoiceMessageManager.stopRecording();
        }
    }

    @Override
    public void cancelRecord() {
        checkInited("cancelRecord");
        if (mInited.get()) {
            logMethod("cancelRecord");
            mVoiceMessageManager.cancelRecording();
        }
    }

    @Override
    public void release() {
        // Only the call that flips the flag from true to false clears state, so a second release,
        // or a release before init, does nothing; afterwards getConfig returns null and isActive
        // returns false.
        if (mInited.compareAndSet(true, false)) {
            logMethod("release");
            mActivity = null;
            mIsNeedRequestPermission = false;
            mVoiceMessageManager.release();
            mVoiceMessageManager = null;
            mVoiceConfig = null;
        }
    }

    @Override
    public VoiceMessageConfig getConfig() {
        return mVoiceConfig;
    }

    @Override
    public boolean isActive() {
        return mInited.get();
    }

    private void checkInited(String methodName) {
        if (!mInited.get()) {
            Timber.tag("{VoiceMessage}").e("you must call initWithConfig() before " + methodName);
        }
    }

    private void logMethod(String method) {
        Timber.v(String.format("====== %s ======", method));
    }

    /**
     * 检测是否需要申请存储权限 ：仅当存储路径不在应用外部专属目录内、且位于外部存储下并且尚未授权时，才需要申请
     *
     * @param activity 用于申请权限
     * @return false : 不需要申请权限 ｜ true：需要申请权限
     */
    private boolean isNeedRequestPermission(Activity activity) {
        // Example: a path under getExternalFilesDir or getExternalCacheDir returns false without
        // checking permission; a path under the external storage root but outside those
        // directories returns true only when WRITE_EXTERNAL_STORAGE is not granted; any other path
        // returns false.
        boolean needRequest = false;
        String path = mVoiceConfig.getVoiceStorePath();
        boolean isExternalStorePath = false;
        // Uses contains rather than startsWith, so the app directory may appear anywhere in the
        // path.
        if (path.contains(activity.getExternalFilesDir(null).getPath())
                || path.contains(activity.getExternalCacheDir().getPath())) {
            isExternalStorePath = true;
        }
        if (!isExternalStorePath) {
            if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                if (!PermissionUtil.hasPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    needRequest = true;
                }
            }
        }
        return needRequest;
    }
}
