package rtc.optional.voice;

import org.json.JSONObject;

/**
 * The engine's callback class. RtcEngine and the engine's internals call it; the members do
 * nothing here, and RtcEventHandler overrides the ones the voice room needs.
 */
public class ReportSink {

    /** One speaker's volume in a volume indication. */
    public static class VolumeInfoType {
        public String uid;
        public int volume;

        public VolumeInfoType(String uid, int volume) {
            this.uid = uid;
            this.volume = volume;
        }

        @Override
        public String toString() {
            return uid + ":" + volume;
        }
    }

    /** Statistics of the room, filled every report interval. */
    public static class RoomStats {
        public int durationSeconds;
        public int userCount;
        public long totalSentBytes;
        public long totalReceivedBytes;
        public int sentKbps;
        public int receivedKbps;
        public int audioSentKbps;
        public int audioReceivedKbps;
        public int videoSentKbps;
        public int videoReceivedKbps;

        public void reset() {
            durationSeconds = 0;
            userCount = 0;
            totalSentBytes = 0;
            totalReceivedBytes = 0;
            sentKbps = 0;
            receivedKbps = 0;
            audioSentKbps = 0;
            audioReceivedKbps = 0;
            videoSentKbps = 0;
            videoReceivedKbps = 0;
        }
    }

    public static class LocalAudioStats {
        public float bitrate;
        public int lossRate;
        public int statsInterval;
    }

    public static class LocalVideoStats {
        public float bitrate;
        public int inputFps;
        public int encodeFps;
        public int sendFps;
        public int videoLayer;
        public int statsInterval;
    }

    public static class RemoteAudioStats {
        public String userId;
        public float bitrate;
        public int lossRate;
        public int stallCount;
        public int stallDuration;
        public long e2eDelay;
        public int statsInterval;
    }

    public static class RemoteVideoStats {
        public String userId;
        public int width;
        public int height;
        public float bitrate;
        public int receivedFps;
        public int renderFps;
        public int stallCount;
        public int stallDuration;
        public int lossRate;
        public long e2eDelay;
        public boolean isScreen;
        public int statsInterval;
    }

    /** Joined the room (room, uid, elapsed ms). */
    public void onJoinRoomSuccess(String room, String uid, int elapsed) {
    }

    /** An error with an engine error code. */
    public void onError(int error) {
    }

    public void b(String room, String uid, int elapsed) {
    }

    /** Network quality of a user. */
    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {
    }

    /** Rejoined the room after a reconnect. */
    public void onRejoinRoomSuccess(String room, String uid, int elapsed) {
    }

    /** A warning with an engine warning code. */
    public void onWarning(int warn) {
    }

    public void a(String stream, int state) {
    }

    public void a(String uri, int width, short height, short errorCode) {
    }

    /** Left the room. */
    public void onLeaveRoom(RoomStats stats) {
    }

    /** Periodic room statistics. */
    public void onRoomStats(RoomStats stats) {
    }

    /** Volume indication of the speakers and the total. */
    public void onAudioVolumeIndication(VolumeInfoType[] volumeInfos, int totalVolume) {
    }

    public void c(int state) {
    }

    /** A remote user joined. */
    public void onUserJoined(String uid, int elapsed) {
    }

    /** A remote user went offline. */
    public void onUserOffline(String uid, int reason) {
    }

    /** A remote user muted or unmuted audio. */
    public void onUserMuteAudio(String uid, boolean muted) {
    }

    public void b(String uid, boolean muted) {
    }

    /** A remote user enabled or disabled local audio. */
    public void onUserEnableLocalAudio(String uid, boolean enabled) {
    }

    /** The connection to the server is lost. */
    public void onConnectionLost() {
    }

    public void b() {
    }

    public void c() {
    }

    public void a(String uid, int cmd, byte[] data) {
    }

    /** A remote stream was removed. */
    public void onStreamRemove(String uid, String url) {
    }

    public void a(String uid, int rtt, int up, int down, int port) {
    }

    public void d() {
    }

    /** The media engine started the call. */
    public void onMediaEngineStartCallSuccess() {
    }

    /** The audio route changed. */
    public void onAudioRouteChanged(int routing) {
    }

    public void e(int state) {
    }

    public void a(String room, long uid) {
    }

    public void a(String message) {
    }

    /** A log report of the given type. */
    public void onLogReport(String type, JSONObject data) {
    }

    public void a(boolean state) {
    }

    public void report(String type, JSONObject data) {
        onLogReport(type, data);
    }

    public void report(RoomStats stats) {
        onRoomStats(stats);
    }

    public void onAudioMixingFinished() {
    }

    public void onAudioEffectFinished(int soundId) {
    }

    public void onLocalAudioStats(LocalAudioStats stats) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }
}
