/*
 * Contract for the room voice service, registered through the framework's IService type, with the
 * log tag and permission request code its implementation uses.
 */
package com.bytedance.ttgame.module.rtc.api;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.bytedance.ttgame.framework.module.spi.IService;

public interface IRtcService extends IService {
    String TAG = "{RtcService}";
    /**
     * Request code handed to ActivityCompat.requestPermissions by joinRoom, so the activity's
     * permission result can be matched to it.
     */
    int RTC_REQUEST_PERMISSIONS_CODE = 10011;

    void init(RtcConfig rtcConfig);

    void joinRoom(Activity activity, @NonNull String roomId,
                  @NonNull String uid, @NonNull String token, @NonNull AudioCallback audioCallback);

    void leaveRoom();

    /**
     * 禁用麦克风
     * @param microDisable
     */
    void disableMicrophone(boolean microDisable);

    /**
     * 屏蔽所有用户音频
     * @param muteAll
     */
    void muteAllUsers(boolean muteAll);

    /**
     * 屏蔽某个用户音频
     * @param uid
     * @param mute
     */
    void muteUserByUid(@NonNull String uid, boolean mute);
}
