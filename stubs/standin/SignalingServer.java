// Stand-in for the voice-room signaling server (a socket.io v2 / Engine.IO v3 server over
// websocket). It keeps rooms of connected clients, answers joinRoom/leaveRoom/publish/subscribe
// and the other requests with acks, relays an SDP answer for each offer, and tells the other
// members of a room about users and streams coming and going. Loopback only. Each connection's
// frames go through OkHttp's websocket, whose writer thread sends every queued message at once.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.Util;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketProtocol;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each accepted socket gets a thread of its own, which does the HTTP upgrade by hand and then runs
 * an OkHttp RealWebSocket reader with this object as its listener. The clients map ties
 * connections to Client records without a lock, while room membership and each Client's joined
 * state change only under the rooms lock. A 42 event is handled under that lock and acked as 43
 * with the same id. For an accepted publish or subscribe, the answer SDP is sent after the ack.
 * Leaving, whether by request, rejoin, drop or a closed socket, always runs through leave.
 */
public class SignalingServer extends WebSocketListener {

    /** One connection and, once it joined, its place in a room. */
    static class Client {
        final WebSocket conn;
        final Socket socket;
        String sessionId;
        String roomId;
        String userId;
        JSONObject userAttributes = new JSONObject();
        final Map<String, JSONObject> streams = new LinkedHashMap<>();

        Client(WebSocket conn, Socket socket) {
            this.conn = conn;
            this.socket = socket;
        }
    }

    private final Map<String, Map<String, Client>> rooms = new HashMap<>();
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final AtomicInteger streamIds = new AtomicInteger();
    private final ExecutorService threads = Executors.newCachedThreadPool(Util.threadFactory("SignalingServer", true));
    private ServerSocket serverSocket;

    /** Starts the server and returns "127.0.0.1:PORT" once it listens. */
    public String startAndGetHost() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        threads.execute(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    threads.execute(() -> serve(socket));
                }
            } catch (IOException stopped) {
                // stop() closed the server socket.
            }
        });
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Stops listening and closes every connection with "going away". */
    public void stop() throws IOException {
        serverSocket.close();
        for (WebSocket conn : clients.keySet()) conn.close(1001, null);
        threads.shutdown();
    }

    // The websocket handshake, then the connection's frames, read on this thread.
    private void serve(Socket socket) {
        RealWebSocket conn = new RealWebSocket(new Request.Builder().url("http://127.0.0.1/").build(), this, new SecureRandom(), 0);
        try {
            BufferedSource source = Okio.buffer(Okio.source(socket));
            BufferedSink sink = Okio.buffer(Okio.sink(socket));
            String key = "";
            // Header lines are read up to the blank line, and only Sec-WebSocket-Key is used, so
            // the request line, path, Upgrade and version headers go unchecked, which a full
            // websocket server would check.
            for (String line = source.readUtf8LineStrict(); !line.isEmpty(); line = source.readUtf8LineStrict()) {
                if (line.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18)) key = line.substring(18).trim();
            }
            sink.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
                    + "Sec-WebSocket-Accept: " + WebSocketProtocol.acceptHeader(key) + "\r\n\r\n").flush();
            clients.put(conn, new Client(conn, socket));
            onOpen(conn, null);
            conn.initReaderAndWriter("SignalingServer " + socket.getPort(), new RealWebSocket.Streams(false, source, sink) {
                @Override
                public void close() throws IOException {
                    socket.close();
                }
            });
            conn.loopReader();
        } catch (IOException e) {
            conn.failWebSocket(e, null);
            Util.closeQuietly(socket);
        }
    }

    /** Drops the connection of a joined user without a close handshake; returns false if none. */
    public boolean dropUser(String userId) {
        synchronized (rooms) {
            for (Map<String, Client> room : rooms.values()) {
                Client c = room.get(userId);
                if (c != null) {
                    Util.closeQuietly(c.socket);
                    leave(c);
                    return true;
                }
            }
            return false;
        }
    }

    /** The user ids in a room. */
    public List<String> members(String roomId) {
        synchronized (rooms) {
            Map<String, Client> room = rooms.get(roomId);
            return room == null ? new ArrayList<>() : new ArrayList<>(room.keySet());
        }
    }

    @Override
    public void onOpen(WebSocket conn, Response response) {
        // The pingInterval and pingTimeout in this Engine.IO open packet are never enforced here:
        // no timer closes a silent connection, as an Engine.IO server would.
        conn.send("0{\"sid\":\"" + UUID.randomUUID() + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
        conn.send("40");
    }

    // The client's close is answered; the connection is gone once closed or failed.
    @Override
    public void onClosing(WebSocket conn, int code, String reason) {
        conn.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket conn, int code, String reason) {
        gone(conn);
    }

    @Override
    public void onFailure(WebSocket conn, Throwable t, Response response) {
        gone(conn);
    }

    private void gone(WebSocket conn) {
        Client c = clients.remove(conn);
        if (c != null) {
            synchronized (rooms) {
                leave(c);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Client c = clients.get(conn);
        if (text.equals("2")) {
            conn.send("3");
        } else if (text.startsWith("41")) {
            conn.close(1000, null);
        } else if (text.startsWith("42")) {
            int i = 2;
            while (i < text.length() && Character.isDigit(text.charAt(i))) i++;
            String ackId = text.substring(2, i);
            try {
                // Only default-namespace packets parse: a namespaced one such as 42/room,[...]
                // stops the ack id at the slash, fails as JSON and is only logged, where a
                // socket.io server would route it.
                JSONArray packet = new JSONArray(text.substring(i));
                JSONObject req = packet.optJSONObject(1);
                String event = packet.getString(0);
                JSONObject body = req == null ? new JSONObject() : req;
                JSONObject ack;
                synchronized (rooms) {
                    ack = handle(c, event, body);
                }
                if (!ackId.isEmpty()) {
                    conn.send("43" + ackId + new JSONArray().put(ack));
                }
                // The answer to a publish or subscribe offer follows its ack.
                if (ack.optInt("code") == 200 && (event.equals("publish") || event.equals("subscribe"))) {
                    relayAnswer(c, ack.optString("streamId", body.optString("streamId")), body);
                }
            } catch (JSONException e) {
                System.err.println("[SignalingServer] bad packet " + text + ": " + e);
            }
        }
    }

    private JSONObject handle(Client c, String event, JSONObject req) throws JSONException {
        switch (event) {
            case "joinRoom":
            case "reconnected":
                return join(c, req);
            case "leaveRoom":
                leave(c);
                return ok();
            case "publish": {
                if (c.roomId == null) return error(403, "not in room");
                String streamId = req.optString("streamId", "");
                if (streamId.isEmpty()) streamId = c.userId + "-" + streamIds.incrementAndGet();
                JSONObject stream = new JSONObject()
                        .put("clientId", c.userId).put("streamId", streamId)
                        .put("audio", req.optBoolean("audio")).put("video", req.optBoolean("video"))
                        .put("data", req.optBoolean("data")).put("screen", req.optBoolean("screen"))
                        .put("isReady", true)
                        .put("attributes", req.optJSONObject("attributes") == null ? new JSONObject() : req.optJSONObject("attributes"));
                c.streams.put(streamId, stream);
                for (Client o : others(c)) {
                    send(o, "onAddStream", new JSONObject(stream.toString()));
                }
                return ok().put("streamId", streamId);
            }
            case "unpublish":
                if (c.streams.remove(req.optString("streamId")) != null) {
                    for (Client o : others(c)) {
                        send(o, "onRemoveStream", new JSONObject().put("streamId", req.optString("streamId")).put("clientId", c.userId));
                    }
                }
                return ok();
            case "subscribe": {
                String streamId = req.optString("streamId");
                if (findStream(c.roomId, streamId) == null) return error(404, "stream not found");
                return ok();
            }
            case "updateStreamAttributes": {
                JSONObject stream = c.streams.get(req.optString("streamId"));
                if (stream == null) return error(404, "stream not found");
                JSONObject attributes = req.optJSONObject("attributes") == null ? new JSONObject() : req.optJSONObject("attributes");
                JSONObject merged = stream.getJSONObject("attributes");
                for (java.util.Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String k = it.next();
                    merged.put(k, attributes.get(k));
                }
                for (Client o : others(c)) {
                    send(o, "onUpdateStreamAttributes", new JSONObject().put("streamId", stream.getString("streamId"))
                            .put("clientId", c.userId).put("attributes", new JSONObject(merged.toString())));
                }
                return ok();
            }
            case "updateUserAttributes": {
                JSONObject attributes = req.optJSONObject("attributes") == null ? new JSONObject() : req.optJSONObject("attributes");
                for (java.util.Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String k = it.next();
                    c.userAttributes.put(k, attributes.get(k));
                }
                for (Client o : others(c)) {
                    send(o, "onUpdateUserAttributes", new JSONObject().put("clientId", c.userId).put("attributes", attributes));
                }
                return ok();
            }
            case "unsubscribe":
            case "updateSubscribe":
            case "controlMessage":
                return c.roomId == null ? error(403, "not in room") : ok();
            default:
                return error(404, "unknown event " + event);
        }
    }

    private JSONObject join(Client c, JSONObject req) throws JSONException {
        String roomId = req.optString("roomId");
        String userId = req.optString("userId");
        if (roomId.isEmpty() || userId.isEmpty()) {
            return error(400, "roomId and userId are required").put("sessionId", req.optString("sessionId"));
        }
        if (c.roomId != null) leave(c);
        Map<String, Client> room = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
        Client previous = room.get(userId);
        if (previous != null) {
            // The same user from another connection: the older one leaves the room.
            leave(previous);
            room = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
        }
        c.sessionId = req.optString("sessionId");
        c.roomId = roomId;
        c.userId = userId;
        c.userAttributes = req.optJSONObject("userAttributes") == null ? new JSONObject() : req.optJSONObject("userAttributes");
        JSONArray streams = new JSONArray();
        JSONArray clients = new JSONArray();
        for (Client o : room.values()) {
            clients.put(o.userId);
            for (JSONObject s : o.streams.values()) streams.put(new JSONObject(s.toString()));
        }
        room.put(userId, c);
        for (Client o : others(c)) {
            JSONObject attrs = new JSONObject(c.userAttributes.toString());
            JSONObject msg = new JSONObject().put("roomId", roomId).put("clientId", userId).put("userId", userId)
                    .put("type", "join").put("timestamp", System.currentTimeMillis()).put("tag", "")
                    .put("attributes", attrs);
            for (java.util.Iterator<String> it = attrs.keys(); it.hasNext(); ) {
                String k = it.next();
                msg.put(k, attrs.get(k));
            }
            send(o, "userConnection", msg);
        }
        return ok().put("sessionId", c.sessionId).put("roomId", roomId).put("clientId", userId)
                .put("streams", streams).put("clients", clients).put("config", new JSONObject());
    }

    /** Takes the client out of its room and tells the rest. */
    private void leave(Client c) {
        if (c.roomId == null) return;
        Map<String, Client> room = rooms.get(c.roomId);
        if (room == null || room.get(c.userId) != c) {
            c.roomId = null;
            return;
        }
        room.remove(c.userId);
        try {
            for (Client o : room.values()) {
                for (String streamId : c.streams.keySet()) {
                    send(o, "onRemoveStream", new JSONObject().put("streamId", streamId).put("clientId", c.userId));
                }
                send(o, "userDisconnection", new JSONObject().put("roomId", c.roomId).put("clientId", c.userId)
                        .put("userId", c.userId).put("type", "leave").put("timestamp", System.currentTimeMillis()).put("tag", ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (room.isEmpty()) rooms.remove(c.roomId);
        c.streams.clear();
        c.roomId = null;
    }

    // The answer to an offer mirrors its media sections with the directions turned round.
    private void relayAnswer(Client c, String streamId, JSONObject req) throws JSONException {
        JSONObject sdpInfo = req.optJSONObject("sdpInfo");
        String offer = sdpInfo == null ? "" : sdpInfo.optString("sdp");
        // The answer is the offer edited as text rather than negotiated: a=sendonly and a=recvonly
        // swap through a=TMP, so a publisher's sendonly offer comes back recvonly, and an offer
        // without sdpInfo gives an empty answer.
        String answer = offer.replace("a=sendonly", "a=TMP").replace("a=recvonly", "a=sendonly").replace("a=TMP", "a=recvonly")
                .replace("a=setup:actpass", "a=setup:active");
        send(c, "signalingMessageRelay", new JSONObject().put("streamId", streamId)
                .put("eventSessionId", req.optString("eventSessionId"))
                .put("message", new JSONObject().put("type", "answer").put("sdp", answer)));
    }

    private JSONObject findStream(String roomId, String streamId) {
        Map<String, Client> room = roomId == null ? null : rooms.get(roomId);
        if (room == null) return null;
        for (Client o : room.values()) {
            if (o.streams.containsKey(streamId)) return o.streams.get(streamId);
        }
        return null;
    }

    private List<Client> others(Client c) {
        List<Client> list = new ArrayList<>();
        Map<String, Client> room = c.roomId == null ? null : rooms.get(c.roomId);
        if (room != null) {
            for (Client o : room.values()) {
                if (o != c) list.add(o);
            }
        }
        return list;
    }

    // Every event is stamped with the receiver's own join session.
    private static void send(Client to, String event, JSONObject msg) throws JSONException {
        msg.put("sessionId", to.sessionId);
        to.conn.send("42" + new JSONArray().put(event).put(msg));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
