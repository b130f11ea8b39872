/*
 * Runs SignalingController end to end against a SignalingServer started fresh for each test on a
 * local host. The controller and an Observer are both registered on EventDispatcher, so
 * ChannelControlEvents posted by a test reach the controller and whatever it posts lands in the
 * Observer's queue. setUp must point ConfigureManager at the new server before the controller is
 * built. tearDown undoes the setup in reverse, and the room scenarios then read the expected event
 * types from the queue in order. The remaining tests drive SignalingSocket, a
 * SignalingEventListener, Request/Response headers and EventExecutor directly, without the
 * dispatcher.
 */
package rtc.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import standin.SignalingServer;

/** The signaling client against the stand-in server, driven the way the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class SignalingControllerTest {

    /** Collects what the controller posts on EventDispatcher. */
    public static class Observer {
        /**
         * Unbounded, so add never blocks or fails; the subscriber methods fill it and the test
         * thread drains it through next.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /**
         * Each handler takes one event type and does the same thing, so the queue keeps the
         * arrival order across all four types.
         */
        @Subscribe
        public void on(OnRoomStateChangedEvent e) { events.add(e); }

        @Subscribe
        public void on(OnUserConnectionEvent e) { events.add(e); }

        @Subscribe
        public void on(ErrorEvent e) { events.add(e); }

        @Subscribe
        public void on(EngineEvent e) { events.add(e); }

        /**
         * Takes queued events until one of the given type arrives and returns it, or null after 10
         * s; events of other types taken on the way are discarded. Example: with [EngineEvent,
         * OnRoomStateChangedEvent] queued, next(OnRoomStateChangedEvent.class) drops the
         * EngineEvent, so a later next(EngineEvent.class) would wait for a new one.
         */
        @SuppressWarnings("unchecked")
        <T> T next(Class<T> type) throws InterruptedException {
            // The deadline is fixed once, so the total wait stays 10 s no matter how many
            // unrelated events arrive.
            long end = System.currentTimeMillis() + 10000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                Object e = events.poll(left, TimeUnit.MILLISECONDS);
                // A timed-out poll gives null, which isInstance rejects, so the loop rechecks the
                // time left and ends once it reaches zero.
                if (type.isInstance(e)) return (T) e;
            }
            return null;
        }
    }

    private SignalingServer server;
    private String host;
    private SignalingController controller;
    private final Observer observer = new Observer();
    /**
     * Sockets opened by joinOther, closed in tearDown so no extra member outlives its test.
     */
    private final List<Socket> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        server = new SignalingServer();
        host = server.startAndGetHost();
        // Points the controller at the server started just above, which listens on a host that
        // differs per test.
        ConfigureManager.getInstance().setSettingHost(host);
        controller = new SignalingController();
        // Both must be registered: the controller to receive posted ChannelControlEvents, the
        // observer to record what the controller posts back.
        EventDispatcher.register(controller);
        EventDispatcher.register(observer);
    }

    @After
    public void tearDown() throws Exception {
        // The dispatcher is static, so without unregistering, a later test's posts would also
        // reach this test's controller and observer.
        EventDispatcher.unregister(observer);
        EventDispatcher.unregister(controller);
        controller.disconnect();
        for (Socket s : others) s.close();
        server.stop();
    }

    /**
     * App id and token are fixed; only room, user and session vary between tests.
     */
    private static void post(ChannelControlEvent.ChannelEventType type, String room, String user, String session) {
        EventDispatcher.post(ChannelControlEvent.builder(type).setAppId("app").setToken("token")
                .setRoom(room).setUser(user).setSession(session).build());
    }

    /** A plain socket.io client joined to the room as another member. */
    private Socket joinOther(String room, String user) throws Exception {
        IO.Options opts = new IO.Options();
        opts.transports = new String[]{"websocket"};
        // forceNew gives this socket its own connection instead of sharing one with other sockets
        // to the same host, and reconnection=false stops it from retrying after close.
        opts.forceNew = true;
        opts.reconnection = false;
        Socket s = IO.socket("http://" + host, opts);
        others.add(s);
        CountDownLatch joined = new CountDownLatch(1);
        // joinRoom is sent only once connected; the server's ack releases the latch. sessionId
        // 'other-session' must match the leaveRoom sent later.
        s.on(Socket.EVENT_CONNECT, a -> s.emit("joinRoom",
                new Object[]{json("{roomId:'" + room + "',userId:'" + user + "',sessionId:'other-session',"
                        + "userAttributes:{enableaudio:true,enablevideo:false,role:'normalUser'}}")},
                (Ack) a2 -> joined.countDown()));
        s.connect();
        // Fails the test if the server does not ack the join within 10 s.
        assertTrue(joined.await(10, TimeUnit.SECONDS));
        return s;
    }

    /**
     * Wraps the checked JSONException so callers need no try block; the single-quoted keys and
     * values are accepted by org.json's parser.
     */
    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Join is posted before the socket is connected: it waits in the buffer and goes out on connect.
    @Test
    public void joinSeesOthersComeAndGoThenLeaves() throws Exception {
        controller.connect();
        post(ChannelControlEvent.ChannelEventType.JOIN, "room1", "alice", "s-alice");

        // The first room-state event after the join must be JOIN_SUCCESS for this room, user and
        // session.
        OnRoomStateChangedEvent joined = observer.next(OnRoomStateChangedEvent.class);
        assertNotNull(joined);
        assertEquals(OnRoomStateChangedEvent.RoomEventType.JOIN_SUCCESS, joined.eventType);
        assertEquals("room1", joined.roomId);
        assertEquals("alice", joined.clientId);
        assertEquals("s-alice", joined.sessionId);
        // A first join is expected to report isReconnect false, unlike the rejoin in
        // serverDropRejoinsTheRoom.
        assertFalse(joined.isReconnect);

        Socket bob = joinOther("room1", "bob");
        OnUserConnectionEvent in = observer.next(OnUserConnectionEvent.class);
        assertEquals("bob", in.remoteUser.userId);
        assertTrue(in.connected);

        bob.emit("leaveRoom", json("{sessionId:'other-session'}"));
        OnUserConnectionEvent out = observer.next(OnUserConnectionEvent.class);
        assertEquals("bob", out.remoteUser.userId);
        assertFalse(out.connected);

        post(ChannelControlEvent.ChannelEventType.LEAVE, "room1", "alice", "s-alice");
        OnRoomStateChangedEvent left = observer.next(OnRoomStateChangedEvent.class);
        assertEquals(OnRoomStateChangedEvent.RoomEventType.LEAVE_SUCCESS, left.eventType);
        assertEquals("room1", left.roomId);
        assertEquals("s-alice", left.sessionId);
        // Checked only after LEAVE_SUCCESS has been seen, so the server must have removed alice by
        // the time the controller reports the leave.
        assertTrue(server.members("room1").isEmpty());
    }

    @Test
    public void serverDropRejoinsTheRoom() throws Exception {
        controller.connect();
        post(ChannelControlEvent.ChannelEventType.JOIN, "room2", "alice", "s-alice");
        assertNotNull(observer.next(OnRoomStateChangedEvent.class));

        // dropUser returns true only if alice was connected and has been cut off.
        assertTrue(server.dropUser("alice"));
        // RECONNECTING has to arrive before the rejoin event, because next discards anything it
        // passes over.
        EngineEvent reconnecting = observer.next(EngineEvent.class);
        assertEquals(EngineEvent.Type.RECONNECTING, reconnecting.type);
        OnRoomStateChangedEvent rejoined = observer.next(OnRoomStateChangedEvent.class);
        assertNotNull(rejoined);
        assertTrue(rejoined.isReconnect);
        assertEquals("room2", rejoined.roomId);
        // Exactly one member shows the rejoin replaced alice's entry rather than adding a second
        // one.
        assertEquals(1, server.members("room2").size());
    }

    @Test
    public void joinRefusedByServerPostsError() throws Exception {
        controller.connect();
        // An empty room id makes the server refuse the join; the controller is expected to turn
        // that into ERROR_JOIN_ROOM carrying the server's code 400.
        post(ChannelControlEvent.ChannelEventType.JOIN, "", "alice", "s-alice");
        ErrorEvent error = observer.next(ErrorEvent.class);
        assertNotNull(error);
        assertEquals(ErrorEvent.Type.ERROR_JOIN_ROOM, error.type);
        assertEquals(400, error.code);
        // Only the events still queued at this moment are checked; none of them may be a
        // room-state event.
        assertNull(observer.events.stream().filter(e -> e instanceof OnRoomStateChangedEvent).findAny().orElse(null));
    }

    // Two requests in flight: each ack reaches the callback of its own emit.
    @Test
    public void acksMatchTheirEmits() throws Exception {
        SignalingSocketFactory.Options opts = new SignalingSocketFactory.Options();
        opts.path = "/socket.io/";
        SignalingSocket socket = SignalingSocketFactory.create("http://" + host, opts);
        BlockingQueue<String> acks = new LinkedBlockingQueue<>();
        socket.connect();
        // Both emits are sent back to back, so two acks are pending at once; each callback labels
        // its result with its own request name.
        socket.emit("joinRoom", json("{roomId:'room3',userId:'carol',sessionId:'s1'}"),
                (AckCallback) a -> acks.add("join:" + ((JSONObject) a[0]).optInt("code")));
        socket.emit("subscribe", json("{streamId:'missing'}"),
                (AckCallback) a -> acks.add("subscribe:" + ((JSONObject) a[0]).optInt("code")));
        List<String> got = new ArrayList<>();
        // poll returns null after 10 s, and a null entry then fails the checks below.
        for (int i = 0; i < 2; i++) got.add(acks.poll(10, TimeUnit.SECONDS));
        socket.close();
        // Uses contains rather than order, because the two acks may come back in either order.
        assertTrue(got.toString(), got.contains("join:200"));
        assertTrue(got.toString(), got.contains("subscribe:404"));
    }

    // Server events are handled only when they carry the current join session.
    @Test
    public void messageForAnotherSessionIsDropped() throws Exception {
        // Set directly so the listener has a current session to compare against without a real
        // join.
        controller.sessionId = "current";
        BlockingQueue<String> handled = new LinkedBlockingQueue<>();
        // SignalingEventListener is an inner class, so the anonymous subclass is built through
        // controller.new; onSignal records the session of each event it handles.
        SignalingController.SignalingEventListener listener = controller.new SignalingEventListener("onAddStream") {
            @Override
            void onSignal(String event, JSONObject args) {
                handled.add(args.optString("sessionId"));
            }
        };
        // This event carries a session other than the current one and is expected never to reach
        // onSignal.
        listener.onEvent(json("{sessionId:'old',streamId:'a'}"));
        listener.onEvent(json("{sessionId:'current',streamId:'b'}"));
        // Handling may run on another thread, hence the wait; the first handled event must be the
        // one carrying the current session.
        assertEquals("current", handled.poll(5, TimeUnit.SECONDS));
        // A further 200 ms with nothing handled shows the 'old' event was not simply delayed.
        assertNull(handled.poll(200, TimeUnit.MILLISECONDS));
    }

    // Headers read as a multimap and set back keep their values.
    @Test
    public void headerMultimapRoundTripKeepsValues() {
        Request request = new Request();
        request.setHeaders(new HashMap<>(Collections.singletonMap("Host", "example")));
        request.setHeaderMultimap(request.getHeaderMultimap());
        // Lookup uses a lowercase key: after the round trip, "Host" is expected to be found as
        // "host".
        assertEquals("example", request.getHeaders().get("host"));
        Response response = new Response();
        response.setHeaders(new HashMap<>(Collections.singletonMap("Content-Type", "text/plain")));
        response.setHeaderMultimap(response.getHeaderMultimap());
        assertEquals("text/plain", response.getHeaders().get("content-type"));
    }

    // Posts from two threads while no event thread exists yet still run one at a time.
    @Test
    public void eventExecutorRunsConcurrentPostsOneAtATime() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        // 200 rounds make it likely that the two posts race at least once while the executor is
        // being created.
        for (int i = 0; i < 200; i++) {
            // Shutting down first means each round starts with no event thread, so both posts may
            // try to create one at the same time.
            EventExecutor.shutdownExecutor();
            CountDownLatch done = new CountDownLatch(2);
            Runnable task = () -> {
                // running goes above 1 only if the second task starts while the first is still
                // inside its body.
                if (running.incrementAndGet() > 1) overlaps.incrementAndGet();
                try {
                    // The 5 ms sleep keeps the first task running long enough for any overlap to
                    // show.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                done.countDown();
            };
            // The barrier lets both threads go at the same moment, so the two posts race as
            // closely as possible.
            CyclicBarrier start = new CyclicBarrier(2);
            Thread other = new Thread(() -> {
                try {
                    start.await();
                } catch (Exception ignored) {
                }
                EventExecutor.post(task);
            });
            other.start();
            start.await();
            EventExecutor.post(task);
            // Both tasks must finish within 5 s, so a post that was lost also fails the test.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertEquals(0, overlaps.get());
    }
}
