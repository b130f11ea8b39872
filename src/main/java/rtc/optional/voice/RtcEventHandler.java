/*
 * Adapts voice engine callbacks inherited from ReportSink into calls on an AudioCallbackHelper and
 * a session-level VoiceCallback, and logs them through Timber. Most overrides call super first and
 * then forward. Error codes choose the session reaction: a token error restarts it, permission
 * errors are only reported, and any other error is reported and then stops the session. Leaving
 * the room cancels the session and a joining user is passed on as a result. Log reports are sent
 * to SdkMonitorManager.
 */
package rtc.optional.voice;

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager;

import org.json.JSONObject;

import timber.log.Timber;

class RtcEventHandler extends ReportSink {

    /**
     * May be null; every use below checks it first.
     */
    private VoiceCallback listener;
    /**
     * 语音事件回调
     */
    private AudioCallbackHelper callback;


    /**
     * audioCallback is used without null checks in many handlers, so it must be non-null.
     */
    RtcEventHandler(VoiceCallback callback, AudioCallbackHelper audioCallback) {

        this.listener = callback;
        this.callback = audioCallback;
    }


    @Override
    public void onJoinRoomSuccess(String channel, String account, int elapsed) {

        // 加入房间成功
        Timber.tag("{RtcService}").d("on join room success, uid :" + account);
        // This handler skips super and forwards only to the audio callback.
        callback.onJoinRoomSuccess(channel, account, elapsed);

    }

    @Override
    public void onError(int error) {

        Timber.tag("{RtcService}").d("ocur error, errorCode : " + error);

        // token过期, 重新请求token
        if (error == -1000) {
            Timber.tag("{RtcService}").d("token is expire, it is need to request token again.");
            // A token error (-1000) sends nothing to the audio callback; the session is only
            // restarted.
            if (listener != null) {
                listener.onStart();
            }
        } else if (error == -1002 || error == -1003 || error == -1022 || error == 1023) {
            //权限相关错误，只回调错误，不停止
            callback.onError(error, errorName(error));
        } else {
            // Reached by any code not handled above, such as -1001 or -1050: it is reported first
            // and then the session is stopped.
            callback.onError(error, errorName(error));
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * Maps an engine error code to a fixed name for the error callback. A code with no case, for
     * example -1006, yields "UNKOWN".
     */
    private String errorName(int error) {
        switch (error) {
            case -1000:
                return "INVALID_TOKEN";
            case -1001:
                return "JOIN_ROOM_ERROR";
            case -1002:
                return "NO_PUBLISH_PERMISSION";
            case -1003:
                return "NO_SUBSCRIBE_PERMISSION";
            case -1004:
                return "DUPLICATE_LOGIN";
            case -1005:
                return "GET_ROOM_INVALID_RESPONSE";
            case -1010:
                return "INVALID_SDP";
            case -1020:
                return "ADM_INIT_FAILE";
            case -1021:
                return "START_CALL";
            case -1022:
                return "NO_RECORD_VOICE_PERMISSION";
            case -1050:
                return "NO_NETWORK";
            case 1023:
                return "NO_MODIFY_PERMISSION";
            default:
                return "UNKOWN";
        }
    }

    /**
     * Single-letter overrides like this one only delegate to super and add no behaviour.
     */
    @Override
    public void b(String channel, String account, int elapsed) {
        super.b(channel, account, elapsed);
    }

    @Override
    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {
        super.onNetworkQuality(uid, txQuality, rxQuality);
        callback.onNetworkQuality(uid, txQuality, rxQuality);
    }

    @Override
    public void onRejoinRoomSuccess(String channel, String uid, int elapsed) {
        super.onRejoinRoomSuccess(channel, uid, elapsed);
        Timber.tag("{RtcService}").d("rejoin room success, uid:" + uid);
    }

    @Override
    public void onWarning(int warn) {
        super.onWarning(warn);
        Timber.tag("{RtcService}").d("onWarning, warn : " + warn);
    }

    @Override
    public void a(String stream, int state) {
        super.a(stream, state);
    }

    @Override
    public void a(String uri, int width, short height, short errorCode) {
        super.a(uri, width, height, errorCode);
    }

    @Override
    public void onLeaveRoom(RoomStats stats) {
        // The stats are passed only to super; the listener is just told the session was cancelled.
        super.onLeaveRoom(stats);
        // 离开房间回调
        // 在离开房间时上报的统计信息
        Timber.tag("{RtcService}").d("on leave room.");
        if (listener != null) {
            listener.onCancel();
        }

    }

    @Override
    public void onRoomStats(RoomStats stats) {
        super.onRoomStats(stats);
    }

    @Override
    public void onAudioVolumeIndication(VolumeInfoType[] volumeInfos, int totalVolume) {
        super.onAudioVolumeIndication(volumeInfos, totalVolume);

        // A null array skips the volume callback entirely, after super has already seen it.
        if (volumeInfos == null) {
            return;
        }

        // The output keeps the input's length and positions: [a, null, b] becomes [NamedValue(a),
        // null, NamedValue(b)].
        NamedValue[] volumes = new NamedValue[volumeInfos.length];
        for (int i = 0; i < volumeInfos.length; i++) {
            if (volumeInfos[i] != null) {
                volumes[i] = new NamedValue(volumeInfos[i].uid, volumeInfos[i].volume);
            }
        }
        callback.onVolumeIndication(volumes, totalVolume);


    }

    @Override
    public void c(int state) {
        super.c(state);


    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        super.onUserJoined(uid, elapsed);
        Timber.tag("{RtcService}").d("onUserJoined, uid:%s.", uid);

        // A joining user's uid goes both to the session listener as a result and to the audio
        // callback.
        if (listener != null) {
            listener.onResult(uid);
        }
        callback.onUserJoined(uid, elapsed);
    }

    @Override
    public void onUserOffline(String uid, int reason) {
        super.onUserOffline(uid, reason);
        Timber.tag("{RtcService}").d("onUserOffline, uid:%s, reason : %d .", uid, reason);
        callback.onUserOffline(uid, reason);

    }

    @Override
    public void onUserMuteAudio(String uid, boolean muted) {
        super.onUserMuteAudio(uid, muted);
        Timber.tag("{RtcService}").d("onUserMuteAudio, uid:%s, muted:%s.", uid, muted);
        callback.onUserMuteAudio(uid, muted);
    }

    @Override
    public void b(String uid, boolean muted) {
        super.b(uid, muted);
    }

    @Override
    public void onUserEnableLocalAudio(String uid, boolean enabled) {
        super.onUserEnableLocalAudio(uid, enabled);
        Timber.tag("{RtcService}").v("onUserEnableLocalAudio, uid :%s, enabled:%s.", uid, enabled);
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
        Timber.tag("{RtcService}").v("onConnectionLost");
        // A lost connection is reported, but the listener is not stopped here.
        callback.onConnectionLost();

    }

    @Override
    public void b() {
        super.b();
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void a(String uid, int cmd, byte[] data) {
        super.a(uid, cmd, data);
    }

    @Override
    public void onStreamRemove(String uid, String url) {
        super.onStreamRemove(uid, url);
        Timber.tag("{RtcService}").v("onStreamRemove, uid:%s", uid);
    }

    @Override
    public void a(String uid, int rtt, int up, int down, int port) {
        super.a(uid, rtt, up, down, port);
    }

    @Override
    public void d() {
        super.d();
    }

    @Override
    public void onMediaEngineStartCallSuccess() {
        super.onMediaEngineStartCallSuccess();
        Timber.tag("{RtcService}").v("onMediaEngineStartCallSuccess");
    }

    @Override
    public void onAudioRouteChanged(int state) {
        super.onAudioRouteChanged(state);
        Timber.tag("{RtcService}").v("onAudioRouteChanged, routing:%d.", state);
    }

    @Override
    public void e(int state) {
        super.e(state);
    }

    @Override
    public void a(String channelId, long account) {
        super.a(channelId, account);

    }

    @Override
    public void a(String warn) {
        super.a(warn);
    }

    @Override
    public void onLogReport(String data, JSONObject jsonObject) {
        super.onLogReport(data, jsonObject);

        // Without a JSON object nothing is sent to the monitor; super has still received the
        // report.
        if (jsonObject == null) {
            return;
        }

        SdkMonitorManager.INSTANCE.monitorCommonLog(data, jsonObject);


    }

    @Override
    public void a(boolean state) {
        super.a(state);

    }
}
