/*
 * Tests MediaManager's publish, subscribe, mute, volume reporting and leave flows by posting
 * engine events through EventDispatcher and letting the nested Server subscriber act as the
 * signaling server. Server records each SignalingMessage and each report event in blocking queues;
 * for publish and subscribe it acks and then relays an SDP answer, which lets the peer connection
 * complete. Tests read results with Server.next, which discards non-matching items, so they must
 * ask for messages in the order they are sent. setUp registers both MediaManager and Server and
 * disables video; tearDown unregisters both, releases the manager and resets the static audio
 * input level.
 */
package rtc.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnectionFactory;

/** MediaManager and its sessions driven by engine events, with the test playing the server. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    /** Answers publish/subscribe as the server does (ack, then the relayed answer) and records. */
    public static class Server {
        /**
         * Every signaling message the manager sends, in send order.
         */
        final BlockingQueue<SignalingMessage> sent = new LinkedBlockingQueue<>();
        /**
         * Only first-frame, total-volume and stream-state reports are queued here.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(SignalingMessage m) throws Exception {
            sent.add(m);
            // Other signaling, such as updateStreamAttributes or unpublish, is only recorded.
            if (!m.signaling.equals("publish") && !m.signaling.equals("subscribe")) {
                return;
            }
            // A publish from user u1 gets stream id "pub-u1", which the mute and leave tests
            // expect; a subscribe keeps the requested id.
            String streamId = m.signaling.equals("publish") ? "pub-" + m.streamUser : m.streamId;
            m.ack.onAck(m.signaling, new JSONObject().put("code", 200).put("streamId", streamId));
            SignalingMessageRelayEvent relay = new SignalingMessageRelayEvent();
            relay.streamId = streamId;
            relay.sessionId = "s1";
            // The relay carries the request's eventSessionId and the ack's stream id, which tie
            // the answer to the request.
            relay.eventSessionId = m.message.getString("eventSessionId");
            // The answer offers a single audio line with one host candidate on the loopback
            // address.
            relay.message = new JSONObject().put("type", "answer")
                    .put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=candidate:1 1 udp 1 127.0.0.1 40000 typ host\r\n");
            // The relayed answer goes through TaskScheduler instead of being posted from inside
            // this subscriber.
            TaskScheduler.post(() -> EventDispatcher.post(relay));
        }

        @Subscribe
        public void on(FirstFrameReportEvent e) { events.add(e); }

        @Subscribe
        public void on(AudioVolumeReportEvent e) {
            if (e.eventType == AudioVolumeReportEvent.VolumeType.VOLUME_TOTAL) {
                events.add(e);
            }
        }

        @Subscribe
        public void on(StreamStateChangedReportEvent e) { events.add(e); }

        SignalingMessage next(String signaling) throws InterruptedException {
            // Each poll waits up to 5 s; non-matching messages are dropped, so a later next call
            // cannot find them.
            for (SignalingMessage m; (m = sent.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (m.signaling.equals(signaling)) {
                    return m;
                }
            }
            // The error is raised only when no message arrives within 5 s of the previous one.
            throw new AssertionError("no " + signaling + " sent");
        }

        <T> T next(Class<T> type, java.util.function.Predicate<T> match) throws InterruptedException {
            // Works like the signaling version: events that do not match are consumed and lost.
            for (Object e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (type.isInstance(e) && match.test(type.cast(e))) {
                    return type.cast(e);
                }
            }
            throw new AssertionError("no matching " + type.getSimpleName());
        }
    }

    private final Server server = new Server();
    private MediaManager media;

    @Before
    public void setUp() {
        // The second constructor argument is null in every test here.
        media = new MediaManager(RuntimeEnvironment.getApplication(), null);
        EventDispatcher.register(media);
        EventDispatcher.register(server);
        // With video disabled, publish and subscribe requests must ask for audio only.
        media.disableVideo();
    }

    @After
    public void tearDown() {
        EventDispatcher.unregister(server);
        EventDispatcher.unregister(media);
        media.release();
        // The input level is static, so it is set back to 0 for later tests.
        PeerConnectionFactory.setAudioInputLevel(0);
    }

    private void join() throws Exception {
        // Joins as u1 in room r1, then posts the server's reply itself: code 200 and no existing
        // streams.
        EventDispatcher.post(ChannelControlEvent.builder(ChannelControlEvent.ChannelEventType.JOIN)
                .setRoom("r1").setUser("u1").setSession("s1").build());
        OnRoomStateChangedEvent joined = OnRoomStateChangedEvent.fromJson(false, new JSONObject(
                "{code:200, roomId:'r1', clientId:'u1', sessionId:'s1', streams:[], config:{}}"));
        EventDispatcher.post(joined);
    }

    private void addRemoteStream() {
        // Announces stream rs1 from user u2 with audio and video, as the server would on another
        // user's publish.
        OnStreamStateChangedEvent added = OnStreamStateChangedEvent.parseAdd(new JSONObject(new HashMap<String, Object>() {{
            put("streamId", "rs1");
            put("clientId", "u2");
            put("sessionId", "s1");
            put("audio", true);
            put("video", true);
        }}));
        EventDispatcher.post(added);
    }

    @Test
    public void joinPublishesAudioAndConnectsThenMuteIsSignalled() throws Exception {
        join();
        JSONObject publish = server.next("publish").message;
        assertTrue(publish.getBoolean("audio"));
        assertFalse(publish.getBoolean("video"));
        assertEquals("offer", publish.getJSONObject("sdpInfo").getString("type"));
        assertTrue(publish.getJSONObject("sdpInfo").getString("sdp").contains("a=candidate:"));
        // local audio only flows once the answer is applied and ICE is connected
        server.next(FirstFrameReportEvent.class, e -> e.frameType == FirstFrameReportEvent.FrameType.LOCAL_AUDIO);

        // Muting must send updateStreamAttributes for the published stream with audiostream false.
        media.setAudioMuted(true);
        SignalingMessage update = server.next("updateStreamAttributes");
        assertEquals("pub-u1", update.message.getString("streamId"));
        assertFalse(update.message.getJSONObject("attributes").getBoolean("audiostream"));
    }

    @Test
    public void remoteStreamIsSubscribedAndVolumesReachTheTotalPerUser() throws Exception {
        // A non-zero input level makes both the local and the remote track report volume.
        PeerConnectionFactory.setAudioInputLevel(0.5);
        media.setVolumeInterval(100);
        join();
        server.next("publish");
        addRemoteStream();
        JSONObject subscribe = server.next("subscribe").message;
        assertEquals("rs1", subscribe.getString("streamId"));
        // The remote stream offers video, but the subscribe asks for audio only because video is
        // disabled.
        assertFalse(subscribe.getBoolean("video"));
        assertTrue(subscribe.getJSONObject("config").getJSONObject("enableMediaType").getBoolean("audio"));
        server.next(FirstFrameReportEvent.class, e -> e.frameType == FirstFrameReportEvent.FrameType.REMOTE_AUDIO
                && e.user.equals("u2"));

        // The total event holds both users and a volume of 2 × 127, the sum of the two per-user
        // values checked below.
        AudioVolumeReportEvent total = server.next(AudioVolumeReportEvent.class, e -> e.arrays.length == 2
                && e.volume == 2 * 127);
        Map<String, Integer> volumes = new HashMap<>();
        for (ReportSink.VolumeInfoType info : total.arrays) {
            volumes.put(info.uid, info.volume);
        }
        assertEquals(Integer.valueOf(127), volumes.get("u1"));
        assertEquals(Integer.valueOf(127), volumes.get("u2"));
    }

    @Test
    public void volumeLoopRunsOnceWhateverTheCallsAndStopsAtRelease() throws Exception {
        media.setVolumeInterval(200);
        // The interval is set twice to check that a second call does not start a second loop.
        media.setVolumeInterval(200);
        join();
        server.next("publish");
        server.next(AudioVolumeReportEvent.class, e -> true);
        server.events.clear();
        Thread.sleep(1000);
        // At a 200 ms interval one loop gives about 5 reports per second; up to 6 is allowed for
        // timing, while two loops would give about 10.
        assertTrue(server.events.stream().filter(AudioVolumeReportEvent.class::isInstance).count() <= 6);

        media.release();
        // Reports already under way when release is called may still arrive here and are cleared
        // before the check.
        Thread.sleep(400);
        server.events.clear();
        Thread.sleep(600);
        assertFalse(server.events.stream().anyMatch(AudioVolumeReportEvent.class::isInstance));
    }

    @Test
    public void publishGoesOutWithoutVideoStreamDescriptions() throws Exception {
        VideoDescription[] descriptions = VideoStreamConfig.getInstance().getVideoStreamDescriptions();
        // The description list is a process-wide singleton, so it is saved and restored in
        // finally; with it null, publish must send an empty array.
        VideoStreamConfig.getInstance().setVideoStreamDescriptions(null);
        try {
            join();
            JSONObject attributes = server.next("publish").message.getJSONObject("attributes");
            assertEquals(0, attributes.getJSONArray("videoDescriptions").length());
        } finally {
            VideoStreamConfig.getInstance().setVideoStreamDescriptions(descriptions);
        }
    }

    @Test
    public void screenShareIsPublishedInAVoiceRoom() throws Exception {
        join();
        server.next("publish");
        media.startScreenShare();
        // Screen sharing is announced with a second publish that has screen set.
        assertTrue(server.next("publish").message.getBoolean("screen"));
    }

    @Test
    public void sessionStopsAfterItsListenerIsCleared() {
        // Has no assertions: it passes when stopSession followed by stop, with a null first
        // argument, throws nothing.
        PeerConnectionSession session = new PeerConnectionSession(null, "u2", "r1", "s1");
        session.stopSession();
        session.stop();
    }

    @Test
    public void leaveUnpublishesAndUnsubscribes() throws Exception {
        join();
        server.next("publish");
        addRemoteStream();
        server.next("subscribe");
        server.next(FirstFrameReportEvent.class, e -> e.frameType == FirstFrameReportEvent.FrameType.REMOTE_AUDIO);

        EventDispatcher.post(ChannelControlEvent.builder(ChannelControlEvent.ChannelEventType.LEAVE).build());
        // Unsubscribe must be sent before unpublish; otherwise next("unsubscribe") would drop the
        // unpublish message and the last lookup would fail.
        assertEquals("rs1", server.next("unsubscribe").message.getString("streamId"));
        assertEquals("pub-u1", server.next("unpublish").message.getString("streamId"));
    }

    @Test
    public void subscribeRequestsFailWithTheirState() throws Exception {
        // Before any join, and while the subscribe strategy is still automatic, a manual subscribe
        // fails with the auto-mode state.
        media.subscribeStream("rs1", new SubConfigInfo());
        StreamStateChangedReportEvent auto = server.next(StreamStateChangedReportEvent.class, e -> true);
        assertEquals(SubscribeState.SUBSCRIBE_STATE_FAILED_AUTO_MODE, auto.subscribeState);

        media.setSubscribeStrategy(false);
        media.subscribeStream("rs1", new SubConfigInfo());
        StreamStateChangedReportEvent notInRoom = server.next(StreamStateChangedReportEvent.class, e -> true);
        assertEquals(SubscribeState.SUBSCRIBE_STATE_FAILED_NOT_IN_ROOM, notInRoom.subscribeState);
        // The failure report keeps the SubConfigInfo from the request.
        assertNotNull(notInRoom.subConfigInfo);

        // an audience member publishes nothing: an unknown stream is simply not found
        media.setRoomMode(1);
        join();
        ThreadManager.submitOnWorkThread(() -> { }).get();
        // Passes when subscribing to an unknown stream throws nothing; no report is checked.
        media.subscribeStream("rs9", new SubConfigInfo());
    }
}
