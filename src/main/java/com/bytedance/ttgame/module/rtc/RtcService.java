/*
 * Wraps an RtcManager behind the IRtcService calls for joining and leaving a voice room and muting
 * the local microphone or remote users. init must run first: it stores the config and builds the
 * single RtcManager. Until then every other method logs an error and does nothing, because the
 * mInited flag is still false. joinRoom also asks for microphone and storage permissions and
 * returns without joining when either is missing.
 */
package com.bytedance.ttgame.module.rtc;

import android.Manifest;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.util.PermissionUtil;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;

import rtc.optional.voice.RtcManager;

import timber.log.Timber;

public class RtcService implements IRtcService {
    /**
     * Volatile so a flag set by init on one thread is seen by calls on another; this class only
     * ever sets it to true, so the first config stays for the object's lifetime.
     */
    private volatile boolean mInited = false;

    private RtcConfig mRtcConfig;

    private RtcManager mRtcManager;

    @Override
    public void init(RtcConfig rtcConfig) {
        if (rtcConfig == null || TextUtils.isEmpty(rtcConfig.getRtcAppId())) {
            throw new IllegalArgumentException("rtcConfig = null || rtcConfig.getRtcAppId() = null.");
        }
        // Later init calls still pass the argument checks but are otherwise ignored, keeping the
        // first config and manager.
        if (!mInited) {
            Timber.tag(TAG).v("====== init ====== ");
            mRtcConfig = rtcConfig;
            mRtcManager = new RtcManager(mRtcConfig);
            mInited = true;
        }
    }

    @Override
    public void joinRoom(Activity activity, @NonNull String roomId,
                         @NonNull String uid, @NonNull String token,  @NonNull AudioCallback audioCallback) {
        if (activity == null || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(token) || audioCallback == null) {
            throw new IllegalArgumentException("activity = null || roomId = null " +
                    "|| uid = null || token = null || callback = null.");
        }
        // Only logs when init has not run; the mInited test below is what actually skips the join.
        checkInited("joinRoom");
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If either permission is missing, the system dialog is shown with
        // RTC_REQUEST_PERMISSIONS_CODE and this call ends; the join is not retried here, so the
        // caller has to call joinRoom again after the grant.
        if (!PermissionUtil.hasPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, RTC_REQUEST_PERMISSIONS_CODE);
            return;
        }
        if (mInited) {
            Timber.tag(TAG).v("====== joinRoom ====== , roomId : " + roomId + ", uid : " + uid);
            mRtcManager.joinRoom(activity, roomId, uid, token, audioCallback);
        }
    }

    @Override
    public void leaveRoom() {
        checkInited("leaveRoom");
        if (mInited) {
            Timber.tag(TAG).v("====== leaveRoom ======");
            mRtcManager.leaveRoom();
        }
    }

    @Override
    public void disableMicrophone(boolean microDisable) {
        checkInited("disableMicrophone");
        if (mInited) {
            Timber.tag(TAG).v("====== disableMicrophone ====== , disable : " + microDisable);
            mRtcManager.muteLocalAudio(microDisable);
        }
    }

    @Override
    public void muteAllUsers(boolean muteAll) {
        checkInited("muteAllUsers");
        if (mInited) {
            Timber.tag(TAG).v("====== muteAllUsers ====== , mute : " + muteAll);
            mRtcManager.muteAllRemoteAudio(muteAll);
        }
    }

    @Override
    public void muteUserByUid(@NonNull String uid, boolean mute) {
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("uid can not be null!");
        }
        checkInited("muteUserByUid");
        if (mInited) {
            Timber.tag(TAG).v("====== muteUserByUid ====== , uid \uff1b" +uid + ", mute : " + mute);
            mRtcManager.muteRemoteAudio(uid, mute);
        }
    }

    /**
     * Reports misuse through the log only and never throws, so each caller still guards on mInited
     * itself.
     */
    private void checkInited(String methodName) {
        if (!mInited) {
            Timber.tag(TAG).e(String.format("you must call init() before %s.", methodName));
        }
    }
}
