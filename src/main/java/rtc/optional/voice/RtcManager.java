/*
 * Manages one voice-only room session on an RtcEngine for a host Activity. joinRoom attaches a
 * lifecycle fragment to the Activity, then creates, configures and joins the engine. The fragment
 * callbacks mute around pause and resume, release the engine on stop, rejoin on the next start
 * with the saved room, user and token, and leave the room on destroy. The mute flags and the muted
 * uid set keep the caller's choices across those pauses and rejoins; leaveRoom clears them along
 * with the engine and the saved join data. rtcActive, set by joinRoom and cleared by leaveRoom,
 * limits teardown to one run per session.
 */
package rtc.optional.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.ss.video.rtc.engine.RtcEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class RtcManager implements VoiceCallback, RtcService {

    private static final int DEFAULT_NO_ERROR = 0;
    private static final int ERROR_ALREADY_IN_ROOM = -1;
    private static final int ERROR_TOKEN_EXPIRED = -2;
    private static final int ERROR_GENERIC = -3;
    private static final int ERROR_CONFIG = -4;
    private static final int ERROR_UNKNOWN = -5;

    /**
     * 控制是否禁用麦克风的flag
     */
    private boolean micMuted;
    /**
     * 控制是否禁用全部uid的flag
     */
    private boolean allRemoteMuted;
    /**
     * 控制禁用指定uid的请求，对应的uid保存在set中。
     */
    private Set<String> mutedUids = new HashSet<>();
    private RtcEngine engine;
    private String channelName;
    private String userId;
    /**
     * 加入房间需要的参数
     */
    private String token;
    /**
     * 上下文
     */
    private Activity activity;
    private ReceiverRegistrar lifecycleHelper;
    /**
     * 控制当前房间处于活跃状态
     */
    private AtomicBoolean rtcActive = new AtomicBoolean(true);
    /**
     * 初始化配置
     */
    private RtcConfig config;
    /**
     * 回调引擎状态
     */
    private RtcEventHandler engineHandler;
    /**
     * 回调给上层调用者
     */
    private AudioCallbackHelper audioCallbackHelper;

    /**
     * ReceiverRegistrar is given this manager at construction; its receivers are registered on
     * fragment start and unregistered on fragment stop.
     */
    public RtcManager(RtcConfig config) {
        this.config = config;
        lifecycleHelper = new ReceiverRegistrar(this);
    }

    /**
     * 加入房间
     *
     * @param activity 用来加入房间
     * @param room 房间号
     * @param user 用户
     * @param token 令牌
     * @param audioCallback 回调给上层调用者
     */
    public void joinRoom(Activity activity, String room, String user, String token, AudioCallback audioCallback) {
        // rtcActive and the callback helper are replaced before the already-in-room check, so that
        // error goes to the new callback and a later leaveRoom still runs.
        rtcActive.set(true);
        this.activity = activity;
        this.audioCallbackHelper = new AudioCallbackHelper(audioCallback);
        if (engine != null) {
            audioCallbackHelper.onError(ERROR_ALREADY_IN_ROOM, "you are already in room.");
            return;
        }
        LifecycleFragmentHelper.attach(activity, new RtcLifecycleCallbacks());
        performJoinRoom(room, user, token);
    }

    /**
     * 加入房间
     *
     * @param roomId 房间号
     * @param uid 用户
     * @param token 令牌
     */
    private void performJoinRoom(String roomId, String uid, String token) {
        // An empty room or user leaves the engine uncreated and reports nothing to the caller.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(uid)) {
            Timber.tag("{RtcService}").d("perfrom join room, but roomId == null || uid = null.");
            return;
        }
        // The engine must exist before the preview and join calls below; setupEngine returns at
        // once when an engine already exists.
        Timber.tag("{RtcService}").v("perform join room.");
        // 初始化引擎
        setupEngine(this.activity);
        // 初始化成员变量
        this.channelName = roomId;
        // rejoinRoom reuses these saved values after the engine has been released on fragment
        // stop.
        this.userId = uid;
        this.token = token;
        // 开启本地预览
        engine.startPreview();
        // 加入房间
        engine.joinChannel(token, roomId, null, this.userId);
        // 初始化免提听筒
        engine.setEnableSpeakerphone(!isHeadsetConnected(this.activity.getApplicationContext()));
    }

    /**
     * Creates and configures the engine only when none exists, wiring a fresh RtcEventHandler to
     * the current callback helper. Volume is adjusted after the engine is created, because
     * adjustVolume skips a null engine. The remaining settings come from RtcConfig or are fixed
     * values.
     */
    private void setupEngine(Context context) {
        if (engine != null) {
            return;
        }
        engineHandler = new RtcEventHandler(this, audioCallbackHelper);
        /*
         * 创建 RTC engine
         */
        engine = RtcEngine.create(context.getApplicationContext(), config.getRtcAppId(), engineHandler);
        /*
         * 设置 RTC engine 参数
         */
        // 不启用视频
        engine.disableVideo();
        // 设置设备 ID
        RtcEngine.setDeviceId(AppLogContext.getInstance().getServerDeviceId());
        // 设置角色
        engine.setClientRole(1);
        // 调整音量
        adjustVolume(context);
        // 开启监听说话者音量回调
        engine.enableAudioVolumeIndication(
                config.getVolumeIndicationInternal(),
                config.getVolumeIndicationSmooth());
        // 开启通信质量回调
        engine.enableAudioQualityIndication(config.isQualityIndication());
        // 设置是否开启自动订阅所有的远端流
        engine.setDefaultMuteAllRemoteAudioStreams(config.isDefaultMuteAllRemote());
        // 设置语聊模式
        engine.setChannelProfile(2);
        // 扬声器禁用
        engine.setDefaultAudioRouteToSpeakerPhone(false);
    }

    /**
     * Reuses the values saved by performJoinRoom. After leaveRoom they are null, so
     * performJoinRoom returns without joining.
     */
    private void rejoinRoom() {
        this.performJoinRoom(this.channelName, this.userId, this.token);
    }

    /**
     * The channel is left before RtcEngine.destroy. engine is then nulled so that setupEngine
     * creates a new engine on the next join.
     */
    private void releaseEngine() {
        if (engine != null) {
            // leave channel
            engine.leaveChannel();
            // 销毁实例
            RtcEngine.destroy();
            engine = null;
        }
    }

    /**
     * 本地麦克风静音
     *
     * @param mute
     */
    public void muteLocalAudio(boolean mute) {
        // With no engine the request is dropped and not remembered. The flag changes only when the
        // engine returns 0, so onFragmentResume restores the last state the engine actually
        // applied.
        if (engine == null) {
            return;
        }
        final int result = engine.muteLocalAudioStream(mute);
        if (result == 0) {
            this.micMuted = mute;
        }
    }

    /**
     * Mutes or resumes the audio of all remote users.
     *
     * @param mute
     */
    public void muteAllRemoteAudio(boolean mute) {
        if (engine == null) {
            return;
        }
        // Same rule as muteLocalAudio: only a 0 result updates allRemoteMuted, which
        // onFragmentResume reapplies.
        final int result = engine.muteAllRemoteAudioStreams(mute);
        if (result == 0) {
            allRemoteMuted = mute;
        }
    }

    /**
     * Mutes/UnMutes the specified remote user.
     *
     * @param userId the specified remote user id.
     * @param mute
     */
    public void muteRemoteAudio(String userId, boolean mute) {
        if (engine == null) {
            return;
        }
        // Only a 0 result changes mutedUids, and onResult uses the set to re-mute a uid when it is
        // reported. Adding a uid already present, or removing one that is absent, leaves the set
        // unchanged.
        final int result = engine.muteRemoteAudioStream(userId, mute);
        if (result == 0) {
            if (mute) {
                mutedUids.add(userId);
            } else {
                mutedUids.remove(userId);
            }
        }
    }

    public void leaveRoom() {
        // compareAndSet lets only the first call after a join tear down the session; later calls
        // just log until joinRoom sets rtcActive true again. Flags, engine and saved join data are
        // cleared before the fragment is detached.
        if (this.rtcActive.compareAndSet(true, false)) {
            Timber.tag("{RtcService}").v("perfrom leave room. mRtcActive value:"+rtcActive);
            // 业务状态重置
            micMuted = false;
            allRemoteMuted = false;
            mutedUids.clear();
            // 销毁引擎
            releaseEngine();
            channelName = null;
            userId = null;
            token = null;
            LifecycleFragmentHelper.detach(activity);
            activity = null;
        } else {
            Timber.tag("{RtcService}").d("rtcEngine has been released.");
        }
    }

    @Override
    public void refreshVolume(Context context) {
        adjustVolume(context);
    }

    /**
     * The speakerphone is off when a headset is connected and on otherwise.
     */
    @Override
    public void setSpeakerphone(boolean headsetConnected) {
        if (engine != null) {
            engine.setEnableSpeakerphone(!headsetConnected);
        }
    }

    @Override
    public void onResult(String uid) {
        // A uid found in mutedUids is muted again when it is reported here, so a per-user mute
        // chosen earlier is reapplied.
        if (engine != null) {
            if (mutedUids.contains(uid)) {
                Timber.tag("{RtcService}").v("onUserJoined, mute uid(%s) because of user seting.", uid);
                engine.muteRemoteAudioStream(uid, true);
            }
        }
    }

    @Override
    public void onStart() {
        // Leaves the channel but keeps the engine, then reports code -1000 with a token-expired
        // message to the caller.
        if (engine != null) {
            engine.leaveChannel();
        }
        audioCallbackHelper.onError(-1000, "token is expired.");
    }

    /**
     * Ends the whole session through leaveRoom.
     */
    @Override
    public void onStop() {
        leaveRoom();
    }

    /**
     * Drops the callback helper and the engine handler reference; the engine itself is not touched
     * here.
     */
    @Override
    public void onCancel() {
        audioCallbackHelper.release();
        engineHandler = null;
    }

    /**
     * Lifecycle callbacks for the fragment attached in joinRoom. reJoinPending links stop and
     * start: a stop while the session is active releases the engine and sets the flag, and the
     * next start rejoins and clears it.
     */
    class RtcLifecycleCallbacks implements LifecycleFragment.ActivityLifecycleCallbacks {
        // 是否需要重新加入房间。
        private boolean reJoinPending = false;

        @Override
        public void onFragmentStart(Activity activity) {
            lifecycleHelper.registerReceivers(activity);
            if (reJoinPending) {
                Timber.tag("{RtcService}").d("fragment onStart, perform to reJoinRoom.");
                rejoinRoom();
                reJoinPending = false;
            }
        }

        @Override
        public void onFragmentResume(Activity activity) {
            // Reads the outer engine into a local so the null check and the calls below use the
            // same reference.
            RtcEngine engine = RtcManager.this.engine;
            if (engine != null) {
                Timber.tag("{RtcService}").v("Fragment onResume, mDisableMicrophone=%s, mMuteAllUids=%s, mMuteUids=%s",
                        micMuted, allRemoteMuted, mutedUids.toString());
                // Restores the caller's choices that onFragmentPause overrode; per-uid mutes are
                // not reapplied here.
                engine.muteLocalAudioStream(micMuted);
                engine.muteAllRemoteAudioStreams(allRemoteMuted);
            }
            requestAudioFocus(activity);
        }

        @Override
        public void onFragmentPause(Activity activity) {
            RtcEngine engine = RtcManager.this.engine;
            if (engine != null) {
                // Mutes both directions without touching the flags, so onFragmentResume can
                // restore the previous choices.
                engine.muteLocalAudioStream(true);
                engine.muteAllRemoteAudioStreams(true);
            }
            abandonAudioFocus(activity);
        }

        @Override
        public void onFragmentStop(Activity activity) {
            lifecycleHelper.unregisterReceivers(activity);
            if (rtcActive.get()) {
                Timber.tag("{RtcService}").d("fragment onStop, perform to releaseRtcEngine.");
                releaseEngine();
                reJoinPending = true;
            }
        }

        @Override
        public void onFragmentDestroy(Activity activity) {
            // Only an active session is left; after leaveRoom, rtcActive is false and this does
            // nothing.
            if (rtcActive.get()) {
                Timber.tag("{RtcService}").d("fragment onDestory, perform to leaveRoom.");
                leaveRoom();
            }
        }

        private void abandonAudioFocus(Context context) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Before Android O the legacy focus call with a null listener is used; from O on,
                // a new AudioFocusRequest for AUDIOFOCUS_GAIN is built on each call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocus(null);
                } else {
                    audioManager.abandonAudioFocusRequest(new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN).build());
                }
            }
        }

        private void requestAudioFocus(Context context) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                } else {
                    audioManager.requestAudioFocus(new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN).build());
                }
            }
        }
    }

    /**
     * Adjust volume according to the system call volume.
     *
     * @param context
     */
    private void adjustVolume(Context context) {
        // Recording and playback get the same level; without an engine the value is computed and
        // then discarded.
        int progress = computeVolume(context);
        if (engine != null) {
            engine.adjustRecordingSignalVolume(progress);
            engine.adjustPlaybackSignalVolume(progress);
        }
    }

    /**
     * Maps the voice-call stream volume onto a range up to 400. factor is 400 divided by the
     * maximum volume in integer math, and at least 1. For a maximum of 15, factor is 26, so a
     * current volume of 7 gives 182 and full volume gives 390. The cap at 400 matters only when
     * the maximum exceeds 400 and factor was raised to 1.
     */
    private int computeVolume(Context context) {
        int progress;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int defaultRTCVolume = 400;
        int factor = defaultRTCVolume / maxVolume;
        if (factor == 0) {
            factor = 1;
        }
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        progress = factor * currVolume;
        if (progress > defaultRTCVolume) {
            progress = defaultRTCVolume;
        }
        return progress;
    }

    /**
     * A wired headset, Bluetooth A2DP or Bluetooth SCO each counts as connected, which turns the
     * speakerphone off at join.
     */
    private boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn() ||
                audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
    }
}
