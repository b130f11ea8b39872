/*
 * Runs the client side of the signaling connection as a state machine driven on the EventExecutor
 * thread. connect creates a transport, onPacket decodes what the transport delivers, and a lost or
 * failed connection schedules a new transport after a delay. Outgoing events are framed as JSON
 * array packets and wait in sendBuffer until the server's connect packet arrives. Acks go both
 * ways: outgoing ack callbacks wait in acks by id, and each incoming request gets a callback that
 * answers with a type 3 packet.
 */
package rtc.optional.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A socket.io (protocol 2) client socket on the default namespace over a SocketTransport, with
 * reconnection. emit sends an event to the server (a last AckCallback argument asks for an ack);
 * the socket's own events (connecting, connect, connect_error, disconnect, reconnecting,
 * reconnect, reconnect_failed, reconnect_error, error, dns_result) go to the listeners, on the
 * EventExecutor thread.
 */
public class SignalingSocket extends EventEmitter {

    private static final String TAG = "SignalingSocket";

    /**
     * These are the names the socket reports on its own; emitting one of them only calls local
     * listeners and sends nothing to the server.
     */
    private static final List<String> RESERVED = Arrays.asList("connecting", "connect", "connect_error",
            "disconnect", "reconnecting", "reconnect", "reconnect_failed", "reconnect_error", "error", "dns_result");

    private final SocketTransport.Options transportOptions;
    private final SignalingSocketFactory.Options options;
    private SocketTransport transport;
    /**
     * Volatile because isConnected may be read from other threads; it turns true on the server's
     * connect packet, not when the transport opens.
     */
    private volatile boolean connected;
    private boolean closed;
    private boolean reconnecting;
    private int attempts;
    /**
     * Next ack id, counting up from 0 for each socket; each id stays mapped to its callback in
     * acks until the matching type 3 packet removes it.
     */
    private int ackId;
    private ScheduledFuture<?> reconnectTimer;
    private final Map<Integer, AckCallback> acks = new HashMap<>();
    private final List<String> sendBuffer = new ArrayList<>();

    SignalingSocket(SocketTransport.Options transportOptions, SignalingSocketFactory.Options options) {
        this.transportOptions = transportOptions;
        this.options = options;
    }

    public void connect() {
        EventExecutor.execute(() -> {
            if (closed || transport != null) return;
            super.emit("connecting");
            open();
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        EventExecutor.execute(() -> {
            if (closed) return;
            closed = true;
            if (reconnectTimer != null) reconnectTimer.cancel(false);
            if (transport != null) {
                // A type 1 packet tells the server this client is leaving, and it is sent only
                // once the handshake has finished.
                if (connected) transport.send("1");
                transport.close();
                transport = null;
            }
            if (connected) {
                connected = false;
                super.emit("disconnect", "io client disconnect");
            }
        });
    }

    @Override
    public EventEmitter emit(String event, Object... args) {
        if (RESERVED.contains(event)) {
            return super.emit(event, args);
        }
        EventExecutor.execute(() -> {
            JSONArray data = new JSONArray().put(event);
            AckCallback ack = null;
            for (int i = 0; i < args.length; i++) {
                // Only the last argument can be an ack; an AckCallback anywhere else goes into the
                // array like any other value.
                if (i == args.length - 1 && args[i] instanceof AckCallback) {
                    ack = (AckCallback) args[i];
                } else {
                    data.put(args[i] == null ? JSONObject.NULL : args[i]);
                }
            }
            String packet = "2";
            if (ack != null) {
                acks.put(ackId, ack);
                // For example, with ackId 4, emit("join", room, ack) sends "24" followed by
                // ["join",room], and the next ack gets id 5.
                packet += ackId++;
            }
            send(packet + data);
        });
        return this;
    }

    private void send(String packet) {
        if (connected) {
            transport.send(packet);
        } else {
            sendBuffer.add(packet);
        }
    }

    private void open() {
        SocketTransport t = new SocketTransport(transportOptions);
        transport = t;
        t.on("open", args -> Logger.info(TAG, "engine open " + args[0]));
        t.on("packet", args -> onPacket((String) args[0]));
        t.on("dns_result", args -> super.emit("dns_result", args));
        t.on("error", args -> {
            // An error from the current transport before the handshake counts as a failed attempt;
            // a later error, or one from a replaced transport, goes to the error listeners.
            if (transport == t && !connected) onOpenError((Exception) args[0]);
            else super.emit("error", args);
        });
        t.on("close", args -> {
            // A close from a replaced transport, or one after close, is ignored; a reconnect
            // starts only if the handshake had finished.
            if (transport != t || closed) return;
            transport = null;
            if (connected) {
                connected = false;
                super.emit("disconnect", args[0]);
                reconnect();
            }
        });
        t.open();
    }

    private void onOpenError(Exception e) {
        if (transport != null) transport.close();
        transport = null;
        if (reconnecting) {
            super.emit("reconnect_error", e);
        } else {
            super.emit("connect_error", e);
        }
        reconnect();
    }

    private void reconnect() {
        if (closed || !options.reconnection) return;
        // For example, with reconnectionAttempts 3, tries 1 to 3 are scheduled, and the fourth
        // failure emits reconnect_failed instead and resets the counter.
        if (attempts >= options.reconnectionAttempts) {
            reconnecting = false;
            attempts = 0;
            super.emit("reconnect_failed");
            return;
        }
        reconnecting = true;
        attempts++;
        // The timer only hands the work to EventExecutor, where connect and close also run; closed
        // is checked again after the reconnecting listeners run, before open.
        reconnectTimer = SocketTransport.TIMER.schedule(() -> EventExecutor.execute(() -> {
            if (closed) return;
            super.emit("reconnecting", attempts);
            if (closed) return;
            open();
        }), options.reconnectionDelay, TimeUnit.MILLISECONDS);
    }

    // <type>[<namespace>,][<ack id>][json]
    private void onPacket(String packet) {
        if (packet.isEmpty()) return;
        char type = packet.charAt(0);
        int i = 1;
        // For example, "2/chat,3" followed by ["ev"] skips "/chat," and reads ack id 3; if no
        // comma follows a namespace, the rest of the packet is skipped and json is empty.
        if (packet.length() > i && packet.charAt(i) == '/') {
            int comma = packet.indexOf(',', i);
            i = comma < 0 ? packet.length() : comma + 1;
        }
        int idStart = i;
        while (i < packet.length() && Character.isDigit(packet.charAt(i))) i++;
        Integer id = i > idStart ? Integer.valueOf(packet.substring(idStart, i)) : null;
        String json = packet.substring(i);
        try {
            switch (type) {
                case '0':
                    onConnect();
                    break;
                case '1':
                    // A server disconnect drops the transport and reports disconnect, but unlike a
                    // transport close it schedules no reconnect.
                    if (transport != null) transport.close();
                    transport = null;
                    connected = false;
                    super.emit("disconnect", "io server disconnect");
                    break;
                case '2': {
                    JSONArray data = new JSONArray(json);
                    // Arguments start after the event name; a request with an id gets an extra
                    // last argument that answers with "3", the id, and the JSON of what it is
                    // called with.
                    List<Object> args = toList(data, 1);
                    if (id != null) {
                        final int ack = id;
                        args.add((AckCallback) ackArgs -> EventExecutor.execute(() -> {
                            JSONArray a = new JSONArray();
                            for (Object o : ackArgs) a.put(o == null ? JSONObject.NULL : o);
                            send("3" + ack + a);
                        }));
                    }
                    super.emit(data.getString(0), args.toArray());
                    break;
                }
                case '3': {
                    // remove lets each ack fire at most once; an unknown or missing id is ignored.
                    AckCallback ack = id == null ? null : acks.remove(id);
                    if (ack != null) ack.call(toList(new JSONArray(json), 0).toArray());
                    break;
                }
                case '4':
                    super.emit("error", new RtcIOException("server error: " + json));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "bad packet: " + packet, e);
        }
    }

    private void onConnect() {
        connected = true;
        if (reconnecting) {
            // The try count is read before the reset, so reconnect listeners see 2 when the second
            // try succeeded.
            int n = attempts;
            reconnecting = false;
            attempts = 0;
            super.emit("reconnect", n);
        }
        // The buffer goes straight to the transport, after connected is set and before the connect
        // listeners run.
        for (String p : sendBuffer) transport.send(p);
        sendBuffer.clear();
        super.emit("connect");
    }

    private static List<Object> toList(JSONArray array, int from) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = from; i < array.length(); i++) {
            Object o = array.get(i);
            list.add(o == JSONObject.NULL ? null : o);
        }
        return list;
    }
}
