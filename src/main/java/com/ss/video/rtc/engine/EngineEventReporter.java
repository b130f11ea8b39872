/*
 * Listens on the engine's event bus and turns room, user, stream, volume, quality, error and
 * connection events into ReportSink calls, each posted to the main looper. RtcEngine calls onJoin
 * and onLeave, which set the roomId that gates nearly every handler, so events arriving outside a
 * room are dropped. The fields are volatile or concurrent because the engine's calls write them
 * and the handlers read them. RtcEngine fills mutedUsers, and the connectionLost flag limits the
 * lost-connection report to one per join.
 */
package com.ss.video.rtc.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;

import rtc.optional.voice.AudioVolumeReportEvent;
import rtc.optional.voice.EngineErrorEvent;
import rtc.optional.voice.EngineEvent;
import rtc.optional.voice.ErrorEvent;
import rtc.optional.voice.MediaManager;
import rtc.optional.voice.NetworkQualityEvent;
import rtc.optional.voice.OnRoomStateChangedEvent;
import rtc.optional.voice.OnUserConnectionEvent;
import rtc.optional.voice.ReportSink;
import rtc.optional.voice.StreamAttributesChangedReportEvent;
import rtc.optional.voice.StreamStateChangedReportEvent;
import rtc.optional.voice.WebSocketReportEvent;

/**
 * Turns the engine's events on EventDispatcher into ReportSink calls, made on the main thread.
 */
public class EngineEventReporter {
    /**
     * Engine-side codes that the sink receives in place of raw event codes; onError does the
     * mapping.
     */
    private static final int ERROR_INVALID_TOKEN = -1000;
    private static final int ERROR_JOIN_ROOM = -1001;
    private static final int ERROR_DUPLICATE_LOGIN = -1004;
    private static final int ERROR_ROOM_RESPONSE = -1005;
    private static final int ERROR_NO_RECORD_PERMISSION = -1022;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ReportSink sink;
    private final MediaManager mediaManager;
    /** Users whose audio the app muted; applied again when their stream arrives. */
    final Set<String> mutedUsers = ConcurrentHashMap.newKeySet();
    /**
     * Set through RtcEngine.enableAudioQualityIndication; while it is false, every network quality
     * event is dropped.
     */
    volatile boolean qualityIndication;
    private volatile String roomId;
    private volatile String userId;
    private volatile long joinTime;
    /**
     * Blocks a second onConnectionLost within one join; only onJoin resets it.
     */
    private volatile boolean connectionLost;

    EngineEventReporter(ReportSink sink, MediaManager mediaManager) {
        this.sink = sink;
        this.mediaManager = mediaManager;
    }

    void onJoin(String room, String uid) {
        roomId = room;
        userId = uid;
        joinTime = System.currentTimeMillis();
        // Reset here so that a new join can report a lost connection again.
        connectionLost = false;
    }

    void onLeave() {
        roomId = null;
        // roomId is cleared at once so that later events are dropped, while the leave report still
        // goes through the main looper like every other report.
        main.post(() -> sink.onLeaveRoom(new ReportSink.RoomStats()));
    }

    private boolean inRoom() {
        return roomId != null;
    }

    private int elapsed() {
        // Milliseconds since onJoin, cast to int; used where the event carries no elapse of its
        // own.
        return (int) (System.currentTimeMillis() - joinTime);
    }

    @Subscribe
    public void onRoomStateChanged(OnRoomStateChangedEvent event) {
        if (!inRoom() || event.eventType != OnRoomStateChangedEvent.RoomEventType.JOIN_SUCCESS) {
            return;
        }
        // Copied now so the posted task reports this room even if onLeave clears roomId before the
        // task runs.
        final String room = roomId;
        final String uid = userId;
        final int elapsed = (int) event.elapse;
        main.post(() -> {
            if (event.isReconnect) {
                sink.onRejoinRoomSuccess(room, uid, elapsed);
            } else {
                sink.onJoinRoomSuccess(room, uid, elapsed);
            }
            // The users already in the room join as a later userConnection does.
            for (String client : event.clients) {
                // If the local user appears in the client list, it is skipped.
                if (!client.equals(uid)) {
                    sink.onUserJoined(client, elapsed);
                }
            }
        });
    }

    @Subscribe
    public void onUserConnection(OnUserConnectionEvent event) {
        if (!inRoom() || event.remoteUser == null) {
            return;
        }
        final String uid = event.remoteUser.userId;
        // Our own uid connecting is reported as ERROR_DUPLICATE_LOGIN (-1004); our own uid
        // disconnecting is ignored.
        if (uid != null && uid.equals(userId)) {
            if (event.connected) {
                main.post(() -> sink.onError(ERROR_DUPLICATE_LOGIN));
            }
            return;
        }
        final int elapsed = elapsed();
        if (event.connected) {
            main.post(() -> sink.onUserJoined(uid, elapsed));
        } else {
            // The offline reason passed on is always 0.
            main.post(() -> sink.onUserOffline(uid, 0));
        }
    }

    @Subscribe
    public void onStreamStateChanged(StreamStateChangedReportEvent event) {
        // A remote user's session only exists once the stream is added.
        if (event.eventType == StreamStateChangedReportEvent.StreamStateType.ADD && event.byteStream != null
                && mutedUsers.contains(event.byteStream.clientId)) {
            // Mutes again a user who was muted through RtcEngine.muteRemoteAudioStream; unlike the
            // other handlers, this one does not check inRoom.
            mediaManager.muteRemoteAudio(event.byteStream.clientId, true);
        }
    }

    @Subscribe
    public void onVolume(AudioVolumeReportEvent event) {
        if (inRoom() && event.eventType == AudioVolumeReportEvent.VolumeType.VOLUME_TOTAL) {
            main.post(() -> sink.onAudioVolumeIndication(event.arrays, event.volume));
        }
    }

    @Subscribe
    public void onNetworkQuality(NetworkQualityEvent event) {
        if (inRoom() && qualityIndication) {
            main.post(() -> sink.onNetworkQuality(event.user, event.txQuality, event.rxQuality));
        }
    }

    @Subscribe
    public void onStreamAttributesChanged(StreamAttributesChangedReportEvent event) {
        if (inRoom() && event.eventType == StreamAttributesChangedReportEvent.StreamAttributeType.MUTE_AUDIO) {
            main.post(() -> sink.onUserMuteAudio(event.user, event.enabled));
        }
    }

    @Subscribe
    public void onError(ErrorEvent event) {
        if (!inRoom()) {
            return;
        }
        final int code;
        if (event.type == ErrorEvent.Type.ERROR_JOIN_ROOM) {
            // Join failures are mapped by code: 401 becomes ERROR_INVALID_TOKEN (-1000), 1003
            // becomes ERROR_ROOM_RESPONSE (-1005), and any other code becomes ERROR_JOIN_ROOM
            // (-1001).
            code = event.code == 401 ? ERROR_INVALID_TOKEN
                    : event.code == 1003 ? ERROR_ROOM_RESPONSE : ERROR_JOIN_ROOM;
        } else if (event.type == ErrorEvent.Type.ERROR_PERMISSION && event.code == -5002) {
            // Only a permission error with code -5002 maps to -1022; other permission and
            // undefined errors keep their raw code.
            code = ERROR_NO_RECORD_PERMISSION;
        } else if (event.type == ErrorEvent.Type.ERROR_PERMISSION || event.type == ErrorEvent.Type.ERROR_UNDEFINED) {
            code = event.code;
        } else {
            // Every other error type is reported only as a warning, with its raw code.
            final int warning = event.code;
            main.post(() -> sink.onWarning(warning));
            return;
        }
        main.post(() -> sink.onError(code));
    }

    @Subscribe
    public void onEngineError(EngineErrorEvent event) {
        // Video setup and camera errors only: a voice room goes on without video.
        if (inRoom()) {
            final int warning = event.code;
            main.post(() -> sink.onWarning(warning));
        }
    }

    @Subscribe
    public void onWebSocket(WebSocketReportEvent event) {
        if (event.event == WebSocketReportEvent.WebSocketEventType.CONNECTION_LOST) {
            connectionLost();
        }
    }

    @Subscribe
    public void onEngineEvent(EngineEvent event) {
        if (event.type == EngineEvent.Type.RECONNECT_FAILED) {
            connectionLost();
        }
    }

    private void connectionLost() {
        // Both a WebSocket loss and a failed reconnect end here, and they are reported at most
        // once per join and only while in a room.
        if (inRoom() && !connectionLost) {
            connectionLost = true;
            main.post(sink::onConnectionLost);
        }
    }
}
