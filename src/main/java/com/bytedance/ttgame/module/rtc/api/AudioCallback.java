package com.bytedance.ttgame.module.rtc.api;

import rtc.optional.voice.NamedValue;

/**
 * The game's callbacks for a voice room; they arrive on the main thread.
 */
public interface AudioCallback {
    void onJoinRoomSuccess(String room, String uid, int elapsed);

    void onError(int code, String message);

    void onNetworkQuality(String uid, int txQuality, int rxQuality);

    void onVolumeIndication(NamedValue[] speakers, int totalVolume);

    void onUserJoined(String uid, int elapsed);

    void onUserOffline(String uid, int reason);

    void onUserMuteAudio(String uid, boolean muted);

    void onConnectionLost();
}
