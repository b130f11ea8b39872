/*
 * Drives IRtcService end to end against a local signaling server that records every client
 * message, with a second socket.io client acting as another user. The server starts once and is
 * shared, while each test gets a fresh room from a counter. setUp points the engine at the server;
 * tearDown leaves the room and waits until the server no longer lists "me". Conditions are polled
 * by await, which also idles the Robolectric main looper so that callbacks posted there reach the
 * Recorder.
 */
package com.bytedance.ttgame.module.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.PeerConnectionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.WebSocket;
import rtc.optional.voice.ConfigureManager;
import rtc.optional.voice.NamedValue;
import standin.SignalingServer;
import timber.log.Timber;

/** Voice rooms through IRtcService, against the stand-in signaling server and a second participant. */
@RunWith(RobolectricTestRunner.class)
public class RtcServiceTest {
    /** The stand-in server, keeping the text of every client message. */
    static class RecordingServer extends SignalingServer {
        /**
         * Synchronized because the socket thread appends while the test thread counts.
         */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onMessage(WebSocket conn, String text) {
            received.add(text);
            // A room named "refused" refuses every join, as a server does for a bad request.
            if (text.contains("\"joinRoom\"") && text.contains("\"refused\"")) {
                try {
                    // A socket.io event packet is a type prefix, an optional ack id and a JSON
                    // array; element 1 of the array is the request body that holds the sessionId.
                    JSONObject req = new JSONArray(text.substring(text.indexOf('['))).getJSONObject(1);
                    JSONObject ack = new JSONObject().put("code", 403).put("message", "refused")
                            .put("sessionId", req.getString("sessionId"));
                    // Reuses the ack id that sits between the two-character "42" prefix and the
                    // array, under the ACK prefix; for example, "427[\"joinRoom\",...]" is
                    // answered with "437[{...}]".
                    conn.send("43" + text.substring(2, text.indexOf('[')) + new JSONArray().put(ack));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Returns without passing the message to the base server, so the user is never
                // added to the room.
                return;
            }
            super.onMessage(conn, text);
        }

        /**
         * Counts messages that name the event in quotes and contain the text anywhere, so a stream
         * id in any field of a message matches.
         */
        int count(String event, String text) {
            synchronized (received) {
                int n = 0;
                for (String m : received) {
                    if (m.contains("\"" + event + "\"") && m.contains(text)) n++;
                }
                return n;
            }
        }
    }

    /** The other participant: a plain socket.io client of the server. */
    static class Peer {
        final Socket socket;
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        String streamId;

        Peer(String host, String room, String uid) throws Exception {
            IO.Options options = new IO.Options();
            // WebSocket only, a new manager for each peer and no reconnection, so closing the
            // socket really ends this user's presence.
            options.transports = new String[]{io.socket.engineio.client.transports.WebSocket.NAME};
            options.forceNew = true;
            options.reconnection = false;
            socket = IO.socket("http://" + host, options);
            for (String event : new String[]{"onAddStream", "onUpdateStreamAttributes", "userDisconnection"}) {
                // Stores each event as its name plus its first argument, which heard matches
                // against.
                socket.on(event, args -> events.add(event + " " + args[0]));
            }
            socket.connect();
            // The constructor returns only after the server acks the join with code 200.
            call("joinRoom", new JSONObject().put("sessionId", "peer-session").put("roomId", room)
                    .put("userId", uid).put("appId", "app").put("userAttributes",
                            new JSONObject().put("enableaudio", true).put("enablevideo", false)));
        }

        JSONObject call(String event, JSONObject body) throws Exception {
            // A capacity of one is enough, since each emit gets a single ack.
            BlockingQueue<Object> ack = new ArrayBlockingQueue<>(1);
            socket.emit(event, new Object[]{body}, args -> ack.add(args[0]));
            // After 10 s without an ack the reply is null, and the next line fails the test.
            JSONObject reply = (JSONObject) ack.poll(10, TimeUnit.SECONDS);
            assertEquals(event + " " + reply, 200, reply.getInt("code"));
            return reply;
        }

        void publish() throws Exception {
            // Publishes audio only, with a send-only offer, and keeps the stream id from the ack;
            // tests use it to find the engine's subscribe messages.
            streamId = call("publish", new JSONObject().put("audio", true).put("video", false)
                    .put("attributes", new JSONObject().put("audiostream", true)).put("eventSessionId", "peer-pub")
                    .put("sdpInfo", new JSONObject().put("type", "offer").put("sdp", "v=0\r\na=sendonly\r\n")))
                    .getString("streamId");
        }

        /**
         * Matches on the event name as a prefix plus any text in the first argument.
         */
        boolean heard(String event, String text) {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(event) && e.contains(text)) return true;
                }
                return false;
            }
        }
    }

    /** The game's callback, writing each call down. */
    static class Recorder implements AudioCallback {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Replaced with a new map on each indication rather than updated, so a reader on another
         * thread always sees one whole indication.
         */
        volatile Map<String, Integer> volumes = new HashMap<>();

        @Override
        public void onJoinRoomSuccess(String room, String uid, int elapsed) {
            calls.add("join " + room + " " + uid);
        }

        @Override
        public void onError(int code, String message) {
            calls.add("error " + code + " " + message);
        }

        @Override
        public void onNetworkQuality(String uid, int tx, int rx) {
            calls.add("quality " + uid);
        }

        @Override
        public void onVolumeIndication(NamedValue[] speakers, int total) {
            Map<String, Integer> map = new HashMap<>();
            for (NamedValue v : speakers) map.put(v.name, v.value);
            volumes = map;
        }

        @Override
        public void onUserJoined(String uid, int elapsed) {
            calls.add("joined " + uid);
        }

        @Override
        public void onUserOffline(String uid, int reason) {
            calls.add("offline " + uid);
        }

        @Override
        public void onUserMuteAudio(String uid, boolean muted) {
            calls.add("mute " + uid + " " + muted);
        }

        @Override
        public void onConnectionLost() {
            calls.add("lost");
        }
    }

    /**
     * Static so the server and the room counter outlive each test instance; only the first setUp
     * starts the server.
     */
    private static RecordingServer server;
    private static String host;
    private static int rooms;

    private IRtcService service;
    private Activity activity;
    /**
     * A new Recorder for each test, since JUnit makes a fresh instance for every test method.
     */
    private Recorder callback = new Recorder();
    private Peer peer;
    private String room;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new RecordingServer();
            host = server.startAndGetHost();
        }
        // Points the engine at the test server before init and join.
        ConfigureManager.getInstance().setSettingHost(host);
        // Distinct room names keep members left over from an earlier test out of this test's
        // checks.
        room = "room" + (++rooms);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front; the permission test denies RECORD_AUDIO again on its own.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = ServiceManager.get().getService(IRtcService.class);
        // Volume and quality indications are switched on so the tests that wait for them receive
        // callbacks.
        service.init(new RtcConfig("app-1").setVolumeIndicationInternal(100).setQualityIndication(true));
    }

    @After
    public void tearDown() throws Exception {
        // Not every test creates a peer.
        if (peer != null) peer.socket.close();
        service.leaveRoom();
        // Waits until the server drops "me", so the next test does not start while this session is
        // still open on the server.
        await("left", () -> !server.members(room).contains("me"));
        // The input level is static in PeerConnectionFactory, so a level set by one test would
        // otherwise carry into the next.
        PeerConnectionFactory.setAudioInputLevel(0);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 15, condition);
    }

    /**
     * Polls every 20 ms; idling the main looper on each pass runs the callbacks the service posted
     * there, and the Recorder sees them only after they run.
     */
    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // fail throws, which ends the loop with the name of the awaited condition.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void join() throws InterruptedException {
        service.joinRoom(activity, room, "me", "token-1", callback);
        // Waits for the service's own join callback, not just server membership, so the session is
        // fully set up before the test goes on.
        await("join success", () -> callback.calls.contains("join " + room + " me"));
    }

    /** Joins, then the other user joins and publishes, and the engine subscribes its stream. */
    private void joinWithPeer() throws Exception {
        join();
        peer = new Peer(host, room, "other");
        peer.publish();
        // A subscribe message naming the peer's stream id shows the engine learned of the new
        // stream and acted on it.
        await("subscribe", () -> server.count("subscribe", peer.streamId) > 0);
    }

    @Test
    public void joinRoom_reportsSuccess() throws Exception {
        join();
        assertTrue(server.members(room).contains("me"));
    }

    @Test
    public void otherUser_joinAndLeave_reported() throws Exception {
        // This user joins first, so the engine meets a user who is already in the room.
        Peer first = new Peer(host, room, "first");
        try {
            join();
            // Checked without waiting: users present before the join must be reported by the time
            // join success is.
            assertTrue(callback.calls.contains("joined first"));
            peer = new Peer(host, room, "other");
            await("user joined", () -> callback.calls.contains("joined other"));
            // An explicit leave rather than a socket close, so the offline report comes from the
            // leave message.
            peer.call("leaveRoom", new JSONObject().put("sessionId", "peer-session"));
            await("user offline", () -> callback.calls.contains("offline other"));
        } finally {
            first.socket.close();
        }
    }

    @Test
    public void volumeIndicationAndNetworkQuality_carryEachUser() throws Exception {
        // Set before joining so the engine's own track has a level from the start; the test
        // expects 127 for each user.
        PeerConnectionFactory.setAudioInputLevel(0.5);
        joinWithPeer();
        await("volumes", () -> Integer.valueOf(127).equals(callback.volumes.get("me"))
                && Integer.valueOf(127).equals(callback.volumes.get("other")));
        await("network quality", () -> callback.calls.contains("quality me") && callback.calls.contains("quality other"));
    }

    @Test
    public void disableMicrophone_othersGetStreamAttributes() throws Exception {
        PeerConnectionFactory.setAudioInputLevel(0.5);
        peer = new Peer(host, room, "other");
        join();
        // Others hear of the stream before the publish ack gives the engine its stream id; its own
        // level is reported only once it has the id.
        await("published", () -> peer.heard("onAddStream", "\"clientId\":\"me\"")
                && Integer.valueOf(127).equals(callback.volumes.get("me")));
        // Muting sends a stream attribute update with audiostream false, which the peer hears.
        service.disableMicrophone(true);
        await("muted", () -> peer.heard("onUpdateStreamAttributes", "\"audiostream\":false"));
        service.disableMicrophone(false);
        await("unmuted", () -> peer.heard("onUpdateStreamAttributes", "\"audiostream\":true"));
    }

    @Test
    public void otherMutes_reportsUserMuteAudio() throws Exception {
        joinWithPeer();
        // The peer changes its own stream attributes; the test expects the engine to turn
        // audiostream false into onUserMuteAudio.
        peer.call("updateStreamAttributes", new JSONObject().put("streamId", peer.streamId)
                .put("attributes", new JSONObject().put("audiostream", false)));
        await("user muted", () -> callback.calls.contains("mute other true"));
    }

    @Test
    public void muteAllAndMuteUser_updateSubscriptions() throws Exception {
        joinWithPeer();
        // The engine may either update or drop a subscription, so both message kinds are summed;
        // before is the total after the first subscribe.
        int before = server.count("updateSubscribe", peer.streamId) + server.count("unsubscribe", peer.streamId);
        service.muteAllUsers(true);
        await("mute all", () -> server.count("updateSubscribe", peer.streamId)
                + server.count("unsubscribe", peer.streamId) > before);
        int afterAll = server.count("updateSubscribe", peer.streamId) + server.count("unsubscribe", peer.streamId);
        service.muteAllUsers(false);
        service.muteUserByUid("other", true);
        // Unmuting all and then muting one user each need at least one more message, so the total
        // must exceed afterAll by two.
        await("mute user", () -> server.count("updateSubscribe", peer.streamId)
                + server.count("unsubscribe", peer.streamId) > afterAll + 1);
    }

    @Test
    public void leaveRoom_othersSeeUserLeave() throws Exception {
        join();
        peer = new Peer(host, room, "other");
        // No wait after leaving; the peer's disconnection event shows that the server processed
        // the leave.
        service.leaveRoom();
        await("user left", () -> peer.heard("userDisconnection", "\"userId\":\"me\""));
        // The member check runs only after the peer heard the leave, so it cannot race it.
        assertFalse(server.members(room).contains("me"));
    }

    @Test
    public void engineError_reportsOnErrorAndEndsSession() throws Exception {
        // The server refuses any room named "refused" with code 403, and the engine reports that
        // as -1001.
        service.joinRoom(activity, "refused", "me", "token-1", callback);
        await("error", () -> callback.calls.contains("error -1001 JOIN_ROOM_ERROR"));
        // The session ended: a new join is not refused as "already in room".
        join();
    }

    @Test
    public void socketLost_reportsConnectionLost() throws Exception {
        // A private server, so stopping it does not cut off the shared one for later tests.
        RecordingServer lost = new RecordingServer();
        ConfigureManager.getInstance().setSettingHost(lost.startAndGetHost());
        join();
        // Stopping the server drops the socket while the user is still in the room.
        lost.stop();
        // The client gives up after its reconnection attempts, 2 s apart.
        await("connection lost", 60, () -> callback.calls.contains("lost"));
    }

    @Test
    public void joinRoom_withoutPermissions_requestsThemAndDoesNotJoin() throws Exception {
        // The denial overrides the grant made in setUp.
        shadowOf((Application) activity.getApplicationContext()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        service.joinRoom(activity, room, "me", "token-1", callback);
        // Instead of joining, the service asks the activity for the permission under its own
        // request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(IRtcService.RTC_REQUEST_PERMISSIONS_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // Gives any join that started by mistake time to show up as a callback or as a server
        // member before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.calls.isEmpty());
        assertTrue(server.members(room).isEmpty());
    }

    @Test
    public void secondJoin_whileInRoom_reportsError() throws Exception {
        join();
        Recorder second = new Recorder();
        // A different room, so the error has to come from the session state and not from the room.
        service.joinRoom(activity, "room-other", "me", "token-1", second);
        await("error", () -> second.calls.contains("error -1 you are already in room."));
        // The refused second join never reaches the server.
        assertTrue(server.members("room-other").isEmpty());
    }

    @Test
    public void callsBeforeInit_logAndDoNothing() throws Exception {
        List<String> logs = new ArrayList<>();
        // Captures log messages so the test can see the warnings about init.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        };
        Timber.plant(tree);
        try {
            // A new instance rather than the one from ServiceManager, so init was never called on
            // it.
            RtcService fresh = new RtcService();
            fresh.joinRoom(activity, room, "me", "token-1", callback);
            fresh.disableMicrophone(true);
            fresh.muteAllUsers(true);
            fresh.muteUserByUid("other", true);
            fresh.leaveRoom();
            // Only the joinRoom and leaveRoom warnings are checked; the other calls just have to
            // do nothing.
            assertTrue(logs.contains("you must call init() before joinRoom."));
            assertTrue(logs.contains("you must call init() before leaveRoom."));
        } finally {
            // Uprooted in finally so the tree cannot collect logs from later tests.
            Timber.uproot(tree);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.calls.isEmpty());
        assertTrue(server.members(room).isEmpty());
    }

    @Test
    public void badArguments_throw() {
        // An empty app id is refused, and joinRoom and muteUserByUid each refuse an empty user id.
        assertThrows(IllegalArgumentException.class, () -> service.init(new RtcConfig("")));
        assertThrows(IllegalArgumentException.class, () -> service.joinRoom(activity, room, "", "token-1", callback));
        assertThrows(IllegalArgumentException.class, () -> service.muteUserByUid("", true));
    }
}
