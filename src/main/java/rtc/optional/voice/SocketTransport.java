/*
 * Runs an Engine.IO version 3 session over a single websocket. open builds the URL from Options
 * and creates the socket through the given or default factory; every listener callback is
 * re-posted to EventExecutor, as are the ping ticks. The "0" handshake packet sets the ping timing
 * and starts a fixed-rate timer; each tick either sends a ping or closes on timeout. close marks
 * the transport closed and stops it quietly, while onClose also cancels the socket and fires
 * "close" at most once.
 */
package rtc.optional.voice;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine.IO (protocol 3) over one websocket: the open handshake, client pings and the server's
 * pongs, and message packets. Events, all fired on the EventExecutor thread: "open" (handshake
 * JSONObject), "packet" (String, the payload of a message packet), "close" (String reason),
 * "error" (Exception), "dns_result" (String).
 */
public class SocketTransport extends EventEmitter {

    private static final String TAG = "SocketTransport";

    /**
     * One daemon timer shared by every transport. It only posts ticks to EventExecutor, so no ping
     * logic runs on the timer thread itself.
     */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "socket-timer");
        t.setDaemon(true);
        return t;
    });

    public static class Options {
        public Map<String, String> hostMapping;
        public String path;
        public String hostname;
        public int port = -1;
        public int policyPort = -1;
        public HttpTransportImpl.Factory callFactory;
        public RtcWebSocket.Factory webSocketFactory;
        public boolean secure;
        public boolean timestampRequests;
        public String timestampParam;
        /** Query parameters of the connection, without the Engine.IO ones. */
        public Map<String, String> query;
    }

    private final Options opts;
    private RtcWebSocket ws;
    private boolean closed;
    private long pingInterval = 25000;
    private long pingTimeout = 20000;
    /**
     * Epoch milliseconds of the last non-empty frame of any type. The handshake frame sets it
     * before the pinger is scheduled, so the first timeout check never measures from zero.
     */
    private volatile long lastReceived;
    private ScheduledFuture<?> pinger;

    public SocketTransport(Options opts) {
        this.opts = opts;
    }

    String buildUrl() {
        StringBuilder url = new StringBuilder(opts.secure ? "wss://" : "ws://").append(opts.hostname);
        if (opts.port > 0 && opts.port != (opts.secure ? 443 : 80)) {
            url.append(':').append(opts.port);
        }
        url.append(opts.path == null ? "/socket.io/" : opts.path);
        // The copy lets the Engine.IO keys be added without touching the caller's map. EIO and
        // transport overwrite any user keys of the same name, and HashMap order means the
        // parameters come out in no fixed order.
        Map<String, String> query = new HashMap<>();
        if (opts.query != null) query.putAll(opts.query);
        query.put("EIO", "3");
        query.put("transport", "websocket");
        // A fresh id per URL makes each connect URL distinct. A null parameter name is encoded as
        // an empty key.
        if (opts.timestampRequests) query.put(opts.timestampParam, UniqueIdGenerator.nextId());
        char sep = '?';
        for (Map.Entry<String, String> e : query.entrySet()) {
            url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            // Null keys or values become empty strings. UTF-8 support is guaranteed by the
            // platform, so the catch only satisfies the checked exception.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the websocket; "open" follows the server's handshake packet. */
    public void open() {
        Request request = new Request();
        request.setUrl(buildUrl());
        request.setMethod("GET");
        request.setHeaders(new HashMap<>());
        request.setParams(opts.hostMapping == null ? new HashMap<>() : opts.hostMapping);
        RtcWebSocket.Factory factory = opts.webSocketFactory != null ? opts.webSocketFactory : new WebSocketImpl.Factory();
        Logger.info(TAG, "open " + request.getUrl());
        ws = factory.create(request, new WebSocketListener() {
            @Override
            public void onMessage(RtcWebSocket webSocket, String text) {
                // All callbacks hop to EventExecutor, so ws and closed are read and written in the
                // same order as in onData.
                EventExecutor.execute(() -> onData(webSocket, text));
            }

            @Override
            public void onClosing(RtcWebSocket webSocket, int code, String reason) {
                EventExecutor.execute(() -> {
                    // Events from a socket other than the current ws are ignored. Because onClose
                    // checks closed, onClosing followed by onClosed produces a single "close".
                    if (webSocket == ws) onClose("transport close");
                });
            }

            @Override
            public void onClosed(RtcWebSocket webSocket, int code, String reason) {
                EventExecutor.execute(() -> {
                    if (webSocket == ws) onClose("transport close");
                });
            }

            @Override
            public void onFailure(RtcWebSocket webSocket, Throwable t, Response response) {
                EventExecutor.execute(() -> {
                    // A failure that arrives after close() is dropped, so no "error" follows a
                    // deliberate close.
                    if (webSocket != ws || closed) return;
                    emit("error", new RtcIOException("websocket error", t));
                    onClose("transport error");
                });
            }

            @Override
            public void onDnsResult(List<InetAddress> ips) {
                // The DNS result is reported as the list's string form, without checking which
                // socket it came from.
                EventExecutor.execute(() -> emit("dns_result", String.valueOf(ips)));
            }
        });
        ws.open();
    }

    private void onData(RtcWebSocket webSocket, String text) {
        // Empty frames and frames after close are dropped. Any other frame, even one of an unknown
        // type, counts as traffic for the ping timeout.
        if (webSocket != ws || closed || text.isEmpty()) return;
        lastReceived = System.currentTimeMillis();
        switch (text.charAt(0)) {
            // A handshake such as "0{\"pingInterval\":25000,\"pingTimeout\":5000}" gives a 30000
            // ms silence window. Missing keys keep the defaults of 25000 and 20000.
            case '0':
                try {
                    JSONObject handshake = new JSONObject(text.substring(1));
                    pingInterval = handshake.optLong("pingInterval", pingInterval);
                    pingTimeout = handshake.optLong("pingTimeout", pingTimeout);
                    schedulePing();
                    emit("open", handshake);
                } catch (JSONException e) {
                    emit("error", new RtcIOException("bad handshake: " + text, e));
                    // close() fires no "close", so for a bad handshake listeners see only the
                    // "error".
                    close();
                }
                break;
            case '1':
                onClose("transport close");
                break;
            // A server ping is answered with a type-3 pong that echoes its payload; for example,
            // "2probe" gets "3probe".
            case '2':
                ws.send("3" + text.substring(1));
                break;
            case '4':
                emit("packet", text.substring(1));
                break;
            // Pongs ("3") and other types need no action; they have already refreshed lastReceived
            // above.
            default:
                break;
        }
    }

    // Client pings every pingInterval; no packet for pingInterval + pingTimeout closes the transport.
    private void schedulePing() {
        // With the defaults, ticks fall every 25000 ms and the limit is 45000 ms of silence.
        // Checks run only on ticks, so a link silent since the handshake is closed at the 50000 ms
        // tick.
        pinger = TIMER.scheduleAtFixedRate(() -> EventExecutor.execute(() -> {
            if (closed) return;
            if (System.currentTimeMillis() - lastReceived > pingInterval + pingTimeout) {
                onClose("ping timeout");
                return;
            }
            ws.send("2");
        }), pingInterval, pingInterval, TimeUnit.MILLISECONDS);
    }

    /** Sends a message packet. */
    public boolean send(String packet) {
        // Adds the type-4 message marker. Returns false before open, after close, or when the
        // socket refuses the frame.
        return !closed && ws != null && ws.send("4" + packet);
    }

    /** Closes the websocket without firing "close". */
    public void close() {
        if (closed) return;
        // Setting closed first makes onData, the ping tick and pending callbacks ignore anything
        // still in flight.
        closed = true;
        if (pinger != null) pinger.cancel(false);
        // Sends the normal closure code 1000. The onClosing and onClosed callbacks that follow
        // find closed already set and fire nothing.
        if (ws != null) ws.close(1000, "");
    }

    private void onClose(String reason) {
        if (closed) return;
        // close() sets closed, then cancel drops the socket at once, and "close" is emitted only
        // on this first pass.
        close();
        ws.cancel();
        emit("close", reason);
    }
}
