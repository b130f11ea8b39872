/*
 * Creates the voice engine, one per process, and turns the game-facing calls (join, leave, mute,
 * volume, audio route) into calls on its MediaManager and SignalingController, or into
 * ChannelControlEvents on the dispatcher. Construction fills the shared singletons
 * AppContextHolder, ConfigureManager, RtcStatsReporter and EngineContext. It then registers the
 * media manager, the signaling controller and the EngineEventReporter on the dispatcher, and
 * destroy undoes all of this. Join and leave also inform the reporter, whose roomId decides which
 * engine events reach the sink.
 */
package com.ss.video.rtc.engine;

import android.content.Context;
import android.media.AudioManager;

import java.util.UUID;

import rtc.optional.voice.AppContextHolder;
import rtc.optional.voice.ChannelControlEvent;
import rtc.optional.voice.ConfigureManager;
import rtc.optional.voice.EngineContext;
import rtc.optional.voice.EventDispatcher;
import rtc.optional.voice.MediaManager;
import rtc.optional.voice.ReportSink;
import rtc.optional.voice.RtcStatsReporter;
import rtc.optional.voice.SignalingController;

/**
 * The voice engine: one per process. It builds the media and signaling parts, drives them through
 * EventDispatcher, and reports to the ReportSink through EngineEventReporter.
 */
public class RtcEngine {
    private static RtcEngine instance;

    private final Context context;
    private final String appId;
    private final MediaManager mediaManager;
    private final SignalingController signaling;
    private final EngineEventReporter reporter;
    private String roomId;
    private String userId;
    private String sessionId;
    private String token;

    private RtcEngine(Context context, String appId, ReportSink sink) {
        this.context = context;
        this.appId = appId;
        AppContextHolder.getInstance().setContext(context);
        ConfigureManager.getInstance().context = context;
        ConfigureManager.getInstance().appId = appId;
        RtcStatsReporter.setAppId(appId);
        EngineContext.setReportSink(sink);
        mediaManager = new MediaManager(context, null);
        signaling = new SignalingController();
        reporter = new EngineEventReporter(sink, mediaManager);
        EventDispatcher.register(mediaManager);
        EventDispatcher.register(signaling);
        EventDispatcher.register(reporter);
    }

    /**
     * Only the first call builds the engine; later calls return that engine, and their context,
     * appId and sink are ignored until destroy.
     */
    public static synchronized RtcEngine create(Context context, String appId, ReportSink sink) {
        if (instance == null) {
            instance = new RtcEngine(context.getApplicationContext(), appId, sink);
        }
        return instance;
    }

    /**
     * Clears the instance, unregisters in the reverse order of registration, then disconnects and
     * releases, so the next create builds a fresh engine.
     */
    public static synchronized void destroy() {
        RtcEngine engine = instance;
        if (engine == null) {
            return;
        }
        instance = null;
        EventDispatcher.unregister(engine.reporter);
        EventDispatcher.unregister(engine.signaling);
        EventDispatcher.unregister(engine.mediaManager);
        engine.signaling.disconnect();
        engine.mediaManager.release();
        EngineContext.setReportSink(null);
    }

    public static void setDeviceId(String deviceId) {
        // A null id leaves the previous id in place.
        if (deviceId != null) {
            ConfigureManager.getInstance().deviceId = deviceId;
        }
    }

    public void disableVideo() {
        mediaManager.disableVideo();
        signaling.setEnableVideo(false);
    }

    public void setClientRole(int role) {
        mediaManager.setClientRole(role);
        signaling.setClientRole(role);
    }

    public void setChannelProfile(int profile) {
        signaling.setChannelProfile(profile);
        mediaManager.setRoomMode(profile);
    }

    public void enableAudioVolumeIndication(int interval, int smooth) {
        mediaManager.setVolumeInterval(interval);
    }

    public void enableAudioQualityIndication(boolean enable) {
        // Read by EngineEventReporter.onNetworkQuality; false drops every quality report.
        reporter.qualityIndication = enable;
    }

    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
        mediaManager.setDefaultAudioMuted(mute);
    }

    public void setDefaultAudioRouteToSpeakerPhone(boolean speakerphone) {
        setEnableSpeakerphone(speakerphone);
    }

    public void setEnableSpeakerphone(boolean speakerphone) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerphone);
        }
        // The media manager receives the opposite of the speaker setting as its headset state.
        mediaManager.setHeadsetConnected(!speakerphone);
    }

    public void startPreview() {
        mediaManager.startCapture();
    }

    public void joinChannel(String token, String room, String info, String uid) {
        this.token = token;
        this.roomId = room;
        this.userId = uid;
        // A fresh session id for each join; leaveChannel uses it to tell whether a join is open.
        this.sessionId = UUID.randomUUID().toString();
        // The reporter learns the room before the JOIN event is posted, so the events that follow
        // pass its inRoom check.
        reporter.onJoin(room, uid);
        signaling.connect();
        EventDispatcher.post(channelEvent(ChannelControlEvent.ChannelEventType.JOIN));
    }

    public void leaveChannel() {
        // Leaving without an open join, or leaving a second time, does nothing.
        if (sessionId == null) {
            return;
        }
        // Posted before sessionId is cleared, because channelEvent copies the current session into
        // the event.
        EventDispatcher.post(channelEvent(ChannelControlEvent.ChannelEventType.LEAVE));
        sessionId = null;
        reporter.onLeave();
    }

    private ChannelControlEvent channelEvent(ChannelControlEvent.ChannelEventType type) {
        // Every channel event carries the room, user, token and session that the last join set.
        return ChannelControlEvent.builder(type).setAppId(appId).setRoom(roomId).setUser(userId)
                .setSession(sessionId).setToken(token)
                .setSupportedCodecs(mediaManager.getSupportedVideoCodecs()).build();
    }

    public int muteLocalAudioStream(boolean mute) {
        mediaManager.setAudioMuted(mute);
        // Returns 0 whatever the media manager does.
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean mute) {
        mediaManager.setRemoteAudioMuted(mute);
        return 0;
    }

    public int muteRemoteAudioStream(String uid, boolean mute) {
        if (mute) {
            // Recorded so that EngineEventReporter can mute this user again once their stream is
            // added.
            reporter.mutedUsers.add(uid);
        } else {
            reporter.mutedUsers.remove(uid);
        }
        mediaManager.muteRemoteAudio(uid, mute);
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        return mediaManager.adjustRecordingVolume(volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return mediaManager.adjustPlaybackVolume(volume);
    }
}
