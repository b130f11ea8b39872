/*
 * Keeps one socket.io-style signaling connection to a host picked from the configured list, joins
 * and leaves a room over it, and turns server pushes into events posted on EventDispatcher. Join
 * and leave requests arrive through onChangeChannel, and outgoing SignalingMessage objects arrive
 * through send; both hand their work to TaskScheduler. sendMessageNow emits a message when the
 * socket is connected and buffers it while the socket is disconnected. The socket lifecycle
 * listeners track connect timing and the reconnecting flag; on connect while in a room they flush
 * the buffer and, after a reconnect, resend the join as "reconnected". JoinRoomAck handles both
 * kinds of join reply and retries 5xx answers through retrySignaling, while joinChannel fills the
 * room fields and resetState clears them.
 */
package rtc.optional.voice;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingController {
    private static final String TAG = "SignalingController";

    /**
     * joinChannel sets IN_ROOM before the server answers, and resetState sets IDLE again; the
     * connect listener, userConnection, engineControlMessage and the transcoding methods act only
     * in IN_ROOM.
     */
    enum State {
        IDLE,
        IN_ROOM,
    }

    /**
     * Base class for server-pushed signals. onEvent logs and reports the raw arguments on the
     * calling thread, then on TaskScheduler checks their shape and the session before calling
     * onSignal, so subclasses only write the handling logic.
     */
    abstract class SignalingEventListener implements EventEmitter.Listener {
        private final String eventName;

        SignalingEventListener(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        // 子类实现这个回调，可以专注处理信令逻辑
        abstract void onSignal(String event, JSONObject args);

        @Override
        public void onEvent(Object... args) {
            Logger.info("SignalingController", String.format("recv signaling:%s args:%s", eventName, Arrays.toString(args)));
            // 记录信令
            logEvent(eventName, args);
            // 统一在这里检查session id等
            TaskScheduler.execute(() -> {
                // The payload must be exactly one JSONObject; two arguments, no argument or a
                // plain string are dropped with a warning and onSignal never runs.
                if (args.length != 1
                        || !(args[0] instanceof JSONObject)) {
                    Logger.warn("SignalingController", String.format("bad signaling args: signaling:%s args:%s", eventName, Arrays.toString(args)));
                    return;
                }
                JSONObject message = (JSONObject) args[0];
                // optString never returns null, so the comparison always runs: a message whose
                // sessionId differs from the current one is dropped, which also drops every
                // message while no session is active.
                String session = message.optString("sessionId");
                if (session != null && !session.equals(sessionId)) {
                    Logger.warn("SignalingController", "recv session:" + session + " not equals current:" + sessionId);
                    return;
                }
                onSignal(eventName, message);
            });
        }

        // 记录信令的日志
        private void logEvent(String event, Object... args) {
            // Tags the report with streamId, falling back to peerStreamId; when neither key is
            // present the stream id stays null.
            String streamId = null;
            if (args[0] != null && (args[0] instanceof JSONObject)) {
                JSONObject object = ((JSONObject) args[0]);
                streamId = object.optString("streamId", null);
                if (streamId == null) {
                    streamId = object.optString("peerStreamId", null);
                }
            }

            // The report name is "on-" plus the event, for example "on-onAddStream", which matches
            // the "call-" names used for outgoing messages.
            RtcStatsReporter.reportSignaling(
                    0,
                    Arrays.toString(args),
                    String.format("on-%s", event),
                    null, streamId, null, 0L
            );
        }
    }

    // 允许buffer的最大时间，超过这个时间的信令就丢弃
    private static final long MESSAGE_EXPIRE_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Replaced by each tryConnect and set to null by closeSocket; sendMessageNow drops messages
     * while it is null instead of buffering them.
     */
    private SignalingSocket socket;
    // share params with joinChannel api
    private boolean enableVideo = true;
    private boolean enableAudio = true;
    /**
     * Read only in buildJoinRoomRequest: the role "silentUser" is sent only when channelProfile is
     * 1 and clientRole is 3, and every other combination sends "normalUser".
     */
    private int clientRole = 1;
    /**
     * Also used by the userConnection listener: with profile 1, remote users whose role is
     * "silentUser" produce no OnUserConnectionEvent.
     */
    private int channelProfile = 0;
    // state
    String roomId;
    String userId;
    private String appId;
    private String authorization;
    /**
     * Set by the connecting listener; the connect and dns_result listeners report their elapsed
     * time from this value.
     */
    long connectStartTime = 0;
    /**
     * Set at the first reconnect attempt; the reconnect listener reports the downtime as the
     * current time minus this value, or 0 while it is still 0.
     */
    long interruptTime = 0;
    private int reconnectCount = 0;
    /**
     * Sent as a JSON array under params.supportedCodecs in each join or reconnected request.
     */
    private List<String> supportedCodecs;
    // buffer消息
    private Queue<SignalingMessage> bufferedMessages = new LinkedList<>();
    // 发送消息超时重试次数
    private static final int MAX_RETRY_TIMES = 3;

    // 获取socket.io配置
    private ArrayList<HostDomain> domains;

    /**
     * transcoding and transcodeConfig outlive resetState, so a later join request built while
     * transcoding is true embeds a "started" transcode controlMessage.
     */
    private TranscodingConfig transcodeConfig = null;
    private boolean transcoding = false;

    /**
     * private state
     */
    State state = State.IDLE;

    /**
     * Scheme, host and path of the latest connection attempt, shared with RtcStatsReporter for
     * monitoring.
     */
    private String serverUrl;

    /**
     * asynchronous connect to signaling server
     */
    public void connect() {
        // Each call to connect starts again at attempt 0, on TaskScheduler.
        TaskScheduler.execute(() -> {
            Logger.info(TAG, "connect server...");
            tryConnect(0);
        });
    }

    // 尝试连接服务器
    final void tryConnect(int retryCount) {
        // try close previous socket if any
        if (socket != null) {
            // The earlier socket is closed first, so a retry or a restart after reconnect_failed
            // doesn't keep the old connection running beside the new one.
            socket.close();
            socket = null;
        }

        Logger.info(TAG, "try to connect to signaling server, attempts:" + retryCount);

        // 保存connect时间
        long sTime = System.currentTimeMillis();

        // domains works as a list of hosts still to try: each attempt removes the host it used,
        // and an empty list is reloaded from ConfigureManager, whose cache is cleared first while
        // reconnecting. With hosts A and B, attempt 0 uses one, attempt 1 the other, and attempt 2
        // reloads both.
        if (domains == null || domains.size() == 0) {
            if(reconnecting) {
                Logger.debug(TAG, " clear cache ");
                ConfigureManager.getInstance().clearCache();
            }

            // A copy: removeServerConfig below must not empty ConfigureManager's own lists.
            domains = new ArrayList<>(ConfigureManager.getInstance().getConfigure().domains);
            Logger.debug(TAG, " getConfigure list : " + domains.toString());
        }

        HostDomain domain = HostSelector.getInstance().selectBestHost(domains);

        Logger.debug(TAG, "use domain : " + domain.toString());

        // 拿到服务器URI
        Logger.info(TAG, "request configure success. use time:" + (System.currentTimeMillis() - sTime));
        boolean secure = domain.secure;
        String host = domain.host;
        String url = String.format("%s://%s", secure ? "https" : "http", host);

        // The last argument records whether the controller is already in a room, which separates
        // reconnects during a call from the first connect.
        RtcStatsReporter.reportWebsocketConnect(0,
                url,
                "connecting", retryCount, 0L, state == State.IN_ROOM);

        // 暴露给统计监控
        serverUrl = url + domain.path;
        RtcStatsReporter.setSignalingServer(serverUrl);
        try {
            // Listeners are bound before connect so that events raised once the connection starts,
            // such as "connecting", reach them.
            socket = SignalingSocketFactory.create(url, buildSocketOptions(secure, host, domain.path));
            bindSocketEvents(socket);
            bindSignalingEvents(socket);
            Logger.info(TAG, "connect to server:" + serverUrl);
            socket.connect();
        } catch (Exception e) {
            Logger.error(TAG, "connect to signaling server error", e);
            RtcStatsReporter.reportWebsocketConnect(8359998,
                    Log.getStackTraceString(e),
                    "create_error", retryCount, 0L, state == State.IN_ROOM);
            // If creating or connecting the socket throws, the next attempt runs after 1 second
            // with the attempt count raised by one.
            TaskScheduler.schedule(() -> tryConnect(retryCount + 1), 1, TimeUnit.SECONDS);
        }

        // Runs after both success and failure, so the next tryConnect, whether scheduled above or
        // started by reconnect_failed, moves on to another host.
        removeServerConfig(domain);
    }

    /**
     * Removes every entry with the same host name, whatever its path or secure flag; the
     * iterator's remove avoids a ConcurrentModificationException during the loop.
     */
    private void removeServerConfig(HostDomain domain) {

        if(domains == null || domains.size() == 0) {
            return;
        }

        for(Iterator<HostDomain> iterator = domains.iterator(); iterator.hasNext();) {

            HostDomain d = iterator.next();

            if (d.host.equals(domain.host)) {
                iterator.remove();
            }
        }

    }

    /**
     * Builds the client options: websocket transport only, the client's own reconnection with up
     * to 10 attempts 2 seconds apart, and the current session id as the session_id query value (an
     * empty string when there is no session).
     */
    private SignalingSocketFactory.Options buildSocketOptions(boolean secure, String host, String path) {
        Map<String, String> extras = new HashMap<>();
        extras.put("session_id", sessionId == null ? "" : sessionId);
        SignalingSocketFactory.Options opt = new SignalingSocketFactory.Options();
        opt.secure = secure;
        opt.forceNew = false;
        opt.reconnection = true;
        opt.transports = new String[]{"websocket"};
        opt.path = path;
        opt.reconnectionAttempts = 10;
        opt.reconnectionDelay = 2000L;// 2s
        opt.query = extras;
        opt.transportOptions = new HashMap<>();

        // These transport options are built on every call but are attached under "websocket" only
        // when a DNS override exists for the host.
        SocketTransport.Options httpOpt = new SocketTransport.Options();
        httpOpt.hostMapping = new HashMap<>();
        httpOpt.path = path;
        httpOpt.hostname = host;
        httpOpt.port = 443;
        httpOpt.callFactory = null;
        httpOpt.webSocketFactory = null;
        httpOpt.callFactory = new HttpTransportImpl.Factory();
        httpOpt.webSocketFactory = new WebSocketImpl.Factory();
        httpOpt.secure = true;
        httpOpt.policyPort = -1;
        httpOpt.timestampRequests = false;
        httpOpt.timestampParam = "t";

        // getDnsOverrides maps a host to a list of addresses; only the first entry is put into
        // hostMapping, and the choice is reported as "ws_set_httpdns".
        List<String> v = ConfigureManager.getInstance().getDnsOverrides().get(host);
        if(v != null && v.size() > 0) {
            httpOpt.hostMapping.put(host, v.get(0));
            opt.transportOptions.put("websocket", httpOpt);
            RtcStatsReporter.reportWebsocketConnect(0, host + " : " + v.get(0), "ws_set_httpdns", 0, 0L, state == State.IN_ROOM);
        }

        return opt;
    }

    // bind socket events to event listeners
    private void bindSocketEvents(SignalingSocket s) {
        // bind 信令相关的事件
        s.on("connecting", connectingListener);
        s.on("connect", connectListener);
        s.on("connect_error", connectErrorListener);
        s.on("disconnect", disconnectListener);
        s.on("reconnecting", reconnectingListener);
        s.on("reconnect", reconnectListener);
        s.on("reconnect_failed", reconnectFailedListener);
        s.on("error", errorListener);
        s.on("dns_result", dnsResultListener);
        s.on("reconnect_error", reconnectErrorListener);
    }

    /**
     * The listeners are fields, so the same instances are bound again to each new socket that
     * tryConnect creates.
     */
    private void bindSignalingEvents(SignalingSocket s) {
        s.on("onAddStream", addStreamListener);
        s.on("onRemoveStream", removeStreamListener);
        s.on("signalingMessageRelay", signalingMessageRelayListener);
        s.on("onBandwidthAlert", bandwidthAlertListener);
        s.on("onUpdateStreamAttributes", updateStreamAttributesListener);
        s.on("streamFailed", streamFailedListener);
        s.on("userConnection", userConnectionListener);
        s.on("userDisconnection", userDisconnectionListener);
        // The bound event is "onCustomMessage", but the listener's own name is "customMessage", so
        // it logs and reports under that name and replies with "customMessage-res".
        s.on("onCustomMessage", customMessageListener);
        s.on("onUpdateUserAttributes", updateUserAttributesListener);
        s.on("engineControlMessage", engineControlMessageListener);
    }

    // 断开信令信令服务器，释放相关资源
    public void disconnect() {
        // Closing and resetting run on TaskScheduler; no leaveRoom request is sent from here.
        TaskScheduler.execute(this::closeSocket);
    }

    /**
     * private methods
     **/
    private void closeSocket() {
        // resetState runs even when there is no socket, so disconnect always returns the
        // controller to IDLE.
        if (socket != null) {
            Logger.info(TAG, "websocket disconnect");
            socket.close();
            socket = null;
        }
        resetState();
    }

    /**
     * Subscriber for channel control events: a JOIN while not IDLE first leaves the current room,
     * and any event type other than JOIN is treated as a leave.
     */
    @Subscribe
    public void onChangeChannel(ChannelControlEvent event) {
        TaskScheduler.execute(() -> {
            if (event.eventType.equals(ChannelControlEvent.ChannelEventType.JOIN)) {
                if (state != State.IDLE) {
                    Logger.warn(TAG, "Signaling state:" + state + " when join channel");
                    // 离开再加入
                    leaveRoom();
                }

                Logger.info(TAG, "onJoinChannel:" + event);
                joinChannel(event);
            } else {
                Logger.info(TAG, "onLeaveChannel:" + event);
                leaveRoom();
            }
        });
    }

    /**
     * Subscribes to posted SignalingMessage events and is also called directly by leaveRoom; the
     * real work runs on TaskScheduler.
     */
    @Subscribe
    public void send(SignalingMessage message) {
        Logger.info(TAG, "send message:" + message);
        TaskScheduler.execute(() -> sendMessageNow(message));
    }

    /**
     * Three outcomes: with no socket the message is dropped, with a disconnected socket it is
     * queued for flushBufferedMessages, and with a connected socket it is reported as
     * "call-<signaling>" and emitted with an ack callback.
     */
    private void sendMessageNow(SignalingMessage message) {
        if (socket == null) {
            Logger.warn(TAG, "send message but socket is null. message:" + message);
            return;
        }

        if (!socket.isConnected()) {
            Logger.info(TAG, "websocket is not connected when send, add to buffer. msg:" + message);
            this.bufferedMessages.add(message);
            return;
        }

        final String eventName = message.signaling;

        Logger.info(TAG, String.format("send event:%s message:%s", eventName, message));

        // 立即记录信令
        RtcStatsReporter.reportSignalingWithSession(0,
                message.toString(),
                String.format("call-%s", eventName),
                message.type != null ? message.type.name() : null, message.streamId, message.streamUser, 0L, message.roomId);

        long sTime = System.currentTimeMillis();
        // An ack that is missing or isn't a JSONObject is reported with a fixed error code, and
        // message.ack isn't called, so JoinRoomAck sees no reply and nothing is retried.
        socket.emit(eventName, new Object[]{message.message, (AckCallback) args -> {
            Logger.info(TAG, String.format("Event:%s Args:%s", eventName, Arrays.toString(args)));
            long time = System.currentTimeMillis() - sTime;
            if (args == null || args.length == 0 || !(args[0] instanceof JSONObject)) {
                RtcStatsReporter.reportSignaling(8361001,
                        null,
                        eventName, message.type == null ? null : message.type.name(), message.streamId, message.streamUser, time);
                return;
            }

            final JSONObject response = (JSONObject) args[0];
            int code = response.optInt("code");
            String e = response.optString("message");
            // The stream id comes from the message when it has one and otherwise from the server's
            // reply.
            String streamId = (message.streamId == null) ? response.optString("streamId", null) : message.streamId;
            // A 200 reply is reported as code 0; any other reply is reported as 8360000 plus the
            // code, so 503 becomes 8360503, and a reply without a code reads as 0 and becomes
            // 8360000.
            if (code == 200) {
                RtcStatsReporter.reportSignaling(
                        0,
                        e,
                        eventName,
                        message.type == null ? null : message.type.name(),
                        streamId, message.streamUser, time);
            } else {
                RtcStatsReporter.reportSignaling(
                        8360000 + code,
                        e,
                        eventName,
                        message.type == null ? null : message.type.name(),
                        streamId, message.streamUser, time);
            }

            // The message's own ack runs through TaskScheduler, not inside the socket callback.
            TaskScheduler.execute(() -> {
                if (message.ack != null) {
                    message.ack.onAck(message.signaling, response);
                }
            });
        }});
    }

    // 立即执行加入频道的操作
    private void joinChannel(ChannelControlEvent event) {
        // inRoomPending makes the first successful reply report reportJoinRoomSuccess exactly
        // once.
        inRoomPending = true;

        roomId = event.room;
        userId = event.user;
        authorization = event.token;
        sessionId = event.session;
        supportedCodecs = event.supportedCodecs;
        // IN_ROOM is set before the server answers, so a connect event that arrives during the
        // join already flushes buffered messages.
        state = State.IN_ROOM;
        appId = event.appId;

        JSONObject joinRoomRequest;
        try {
            joinRoomRequest = buildJoinRoomRequest();
        } catch (JSONException e) {
            Logger.error(TAG, "failed to build join room request", e);
            // A request that can't be built fails the join with ERROR_JOIN_ROOM and code 1001, and
            // nothing is sent.
            EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_JOIN_ROOM, 1001, userId, "failed to build join room request" +
                    ", room : " + roomId + " , session : " + sessionId + "," + ThrowableFormatter.format(e)));
            return;
        }
        // event.config may bring an existing TimeRecord into the retry accounting; with null,
        // joinRoom creates a new one.
        joinRoom(joinRoomRequest, event.config);
    }

    // 当前是否在重连过程中
    boolean reconnecting;

    // 是否已经发送JoinRoom
    private boolean inRoomPending = false;
    String latestConnectedServer = null;
    // 发起家居后收到这次调用的session ID
    String sessionId = null;
    // 允许传入服务器的私有参数
    private String mediaServerAddr = null;
    private String userAgentIp = null;

    /**
     * Set anew on each "reconnecting" event and sent as the reconnect id in the reconnected
     * report.
     */
    String socketReconnectId = null;

    // Identifies the latest connection loss in the reconnect reports.
    String networkReconnectId = null;

    // Raw server signals end here once their listener has run; only logged.
    void onSignal(String signaling, JSONObject msg) {
        Logger.debug(TAG, "signal handled:" + signaling);
    }

    /**
     * Clears only the room identity and the flags; the socket, the buffered messages, appId, the
     * transcoding settings and the role or profile settings stay as they are.
     */
    private void resetState() {
        inRoomPending = false;
        state = State.IDLE;

        roomId = null;
        userId = null;
        authorization = null;
        sessionId = null;
        supportedCodecs = null;

        // reset status
        reconnecting = false;
    }

    /**
     * retrySignaling raises the count before each retry. If the count starts at 0, the first
     * request and two retries are sent, and the third 5xx reply leads to error 1002.
     */
    private void joinRoom(@NotNull JSONObject request, @Nullable TimeRecord t) {
        // 累加时间
        final long currentTimeMillis = System.currentTimeMillis();
        if (t == null) {
            t = new TimeRecord();
        }
        t.setDuration(currentTimeMillis);

        if (t.getCount() >= MAX_RETRY_TIMES) {
            Logger.warn(TAG, "join room  exceeds max retry times. retry:" + t.getCount() + ", max retry:" + MAX_RETRY_TIMES);
            EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_JOIN_ROOM, 1002, userId, "expire retry times" +
                    ", room : " + roomId + " , session : " + sessionId + " ，request : " + request));

            return;
        }

        // The message carries the session so flushBufferedMessages can match it if it is buffered;
        // JoinRoomAck keeps the request and the TimeRecord so a 5xx reply can resend them.
        EventDispatcher.post(SignalingMessage.newBuilder().setSession(sessionId).setSignaling("joinRoom").setMessage(request).setAck(new JoinRoomAck(request, t)).build());
    }

    private void leaveRoom() {
        JSONObject request;
        try {
            request = buildLeaveRoomRequest();
        } catch (JSONException e) {
            Logger.error(TAG, "failed to build leave room request", e);
            // A build failure posts ERROR_LEAVE_ROOM with code 1001 and returns before resetState.
            EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_LEAVE_ROOM, 1001, userId, "failed to build leave room request" +
                    ", room : " + roomId + " , session : " + sessionId + "," + ThrowableFormatter.format(e)));
            return;
        }

        // This message carries no session, so if it ends up in the buffer, flushBufferedMessages
        // drops it.
        SignalingMessage m = new SignalingMessage();
        m.signaling = "leaveRoom";
        m.message = request;
        // The ack reports the room and session being left, kept here before resetState clears them.
        final String leftRoomId = roomId, leftSessionId = sessionId;
        m.ack = (t, args) -> {
            OnRoomStateChangedEvent event = new OnRoomStateChangedEvent(OnRoomStateChangedEvent.RoomEventType.LEAVE_SUCCESS);
            event.roomId = leftRoomId;
            event.sessionId = leftSessionId;
            event.timestamp = System.currentTimeMillis();
            EventDispatcher.post(event);
        };
        // send only queues the emit on TaskScheduler, while resetState below runs at once; the
        // request JSON already holds the session and authorization values it needs.
        send(m);

        // 释放资源
        resetState();
    }

    /**
     * Takes messages out in the order they were buffered and drops those older than one hour (for
     * example, one buffered two hours ago), those from another session, and publish or subscribe
     * while reconnecting. The others are posted again, and they go back into the buffer if the
     * socket is down again.
     */
    final void flushBufferedMessages() {
        while (!bufferedMessages.isEmpty()) {
            SignalingMessage msg = bufferedMessages.poll();
            if (msg == null) {
                break;
            }
            if (System.currentTimeMillis() - msg.time > MESSAGE_EXPIRE_MILLIS) {
                Logger.info(TAG, "buffered signaling message expire. msg:" + msg);
                continue;
            }

            if (msg.session == null || !msg.session.equals(sessionId)) {
                Logger.info(TAG, "msg is not equals with current session:" + sessionId + ", msg:" + msg);
                continue;
            }
            if (reconnecting) {
                if (msg.signaling.equals("publish")) {
                    Logger.info(TAG, "remove pub during reconnect");
                    continue;
                }
                if (msg.signaling.equals("subscribe")) {
                    Logger.info(TAG, "remove sub during reconnect");
                    continue;
                }
            }
            EventDispatcher.post(msg);
        }
    }

    /**
     * Emits straight on the socket with no buffering and no null check; the transcoding methods
     * call it only when in IN_ROOM.
     */
    private void emitEvent(String eventName, JSONObject arg,
                           String type, String streamId, String streamUser,
                           AckCallback cb) {
        Logger.info(TAG, String.format("send event:%s args:%s", eventName, arg == null ? "null" : arg.toString()));
        long sTime = System.currentTimeMillis();
        // 立即记录信令
        RtcStatsReporter.reportSignaling(
                0, null,
                String.format("call-%s", eventName),
                type, streamId, streamUser, 0L);

        AckCallback callback = args -> {
            Logger.info(TAG, String.format("Event:%s Args:%s", eventName, Arrays.toString(args)));
            long time = System.currentTimeMillis() - sTime;
            // An empty ack is reported as 8361001; a 200 reply is reported as "on-<event>"; any
            // other code is reported as 8360000 plus that code together with the server's message.
            // The caller's callback runs in all three cases.
            if (args == null || args.length == 0) {
                RtcStatsReporter.reportSignaling(8361001,
                        null,
                        eventName, type, streamId, streamUser, time);
            } else {
                JSONObject response = (JSONObject) args[0];
                int code = response.optInt("code");
                String e = response.optString("message");

                if (code == 200) {
                    RtcStatsReporter.reportSignaling(
                            0,
                            null,
                            String.format("on-%s", eventName),
                            type, streamId, streamUser, time);
                } else {
                    RtcStatsReporter.reportSignaling(
                            code + 8360000,
                            e,
                            eventName,
                            type, streamId, streamUser, time);
                }
            }

            if (cb != null) {
                cb.call(args);
            }
        };
        socket.emit(eventName, new Object[]{arg, callback});
    }

    // 回复服务器，确认已收到消息
    private void sendAckResponse(String eventName, JSONObject args) {
        if (args == null) {
            return;
        }

        String ackName = eventName + "-res";
        String messageID = args.optString("messageId", "");
        JSONObject data = new JSONObject();
        Logger.debug("ack_res", ackName + " , " + messageID);
        try {
            data.put("messageId", messageID);
            socket.emit(ackName, new Object[]{data});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 立即发送重连Room信令，无论当前是否已经连接上
    final void reconnectRoom() {
        // 发送token前的预处理
        JSONObject request;
        // If the request can't be built, the failure is only logged and no reconnected message is
        // sent.
        try {
            request = buildJoinRoomRequest();
        } catch (JSONException e) {
            Logger.warn(TAG, "unable to build token message");
            return;
        }
        sendReconnected(request, null);
    }

    /**
     * Uses "greater than" where joinRoom uses "at least", so this path accepts one more retry:
     * with a count starting at 0, counts 0 through 3 are all sent.
     */
    private void sendReconnected(@NotNull JSONObject request, @Nullable TimeRecord t) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (t == null) {
            t = new TimeRecord();
        }
        t.setDuration(currentTimeMillis);

        if (t.getCount() > MAX_RETRY_TIMES) {
            Logger.warn(TAG, "send sendReconnected signaling exceeds max retry times. retry:" + t.getCount() + ", max retry:" + MAX_RETRY_TIMES);
            return;
        }

        // The ack is a JoinRoomAck, so replies to "reconnected" go through the same success, retry
        // and error handling as joinRoom replies.
        EventDispatcher.post(SignalingMessage.newBuilder().setSession(sessionId).setSignaling("reconnected").setMessage(request).setAck(new JoinRoomAck(request, t)).build());
    }

    /**
     * Created once per joinRoom or reconnected message; it keeps the request and the TimeRecord so
     * a 5xx reply can send the same request again.
     */
    class JoinRoomAck implements SignalingMessage.AckListener {

        private final JSONObject request;
        private TimeRecord retryState;

        public JoinRoomAck(@NotNull JSONObject request, @NotNull TimeRecord t) {
            this.request = request;
            this.retryState = t;
        }

        @Override
        public void onAck(String eventName, JSONObject response) {
            final int code = response.optInt("code");
            final String message = response.optString("message");
            final String session = response.optString("sessionId");
            // Replies for another session are ignored; after resetState the sessionId is null, so
            // every late reply from a room already left is dropped.
            if (session == null || !session.equals(sessionId)) {
                Logger.warn(TAG, "check session failed");
                return;
            }

            // Any 2xx code counts as success, so 204 is accepted just as 200 is.
            if (code >= 200 && code < 300) {
                if (inRoomPending) {
                    RtcStatsReporter.reportJoinRoomSuccess(0, response.toString());
                    inRoomPending = false;
                }
                // 加入成功
                state = State.IN_ROOM;
                // 解析详细的房间信息
                OnRoomStateChangedEvent roomEvent;
                try {
                    // The flag passed to fromJson is true only for "reconnected" replies; elapse
                    // is the time since the TimeRecord's timestamp.
                    roomEvent = OnRoomStateChangedEvent.fromJson(eventName.equals("reconnected"), response);
                    // 加入频道的耗时
                    roomEvent.elapse = System.currentTimeMillis() - this.retryState.getTimestamp();
                } catch (JSONException e) {
                    Logger.error(TAG, "failed to build join room event from response", e);
                    EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_JOIN_ROOM, 1003, userId,
                            "failed to build join room event from response" +
                                    ", room : " + roomId + " , session : " + sessionId + "," + ThrowableFormatter.format(e)));
                    return;
                }

                EventDispatcher.post(roomEvent);
            } else {
                Logger.warn(TAG, "join room error. response:" + code + ", message:" + message);

                // Only 5xx replies are retried; any other code, for example 403, posts
                // ERROR_JOIN_ROOM carrying that code.
                if (code >= 500 && code < 600) {
                    retrySignaling(response, eventName, this.request, this.retryState);
                } else {
                    EventDispatcher.post(new ErrorEvent(
                            ErrorEvent.Type.ERROR_JOIN_ROOM, code, userId, "failed to join room " +
                            ", room : " + roomId + " , session : " + sessionId));
                }
            }
        }
    }

    /**
     * Base class for socket lifecycle events: onEvent reports the event on TaskScheduler and then
     * calls the onSocketEvent hook with the same arguments.
     */
    class WebSocketEventListener implements EventEmitter.Listener {
        private final String eventName;

        // 子类实现这个回调，可以专注处理信令逻辑
        void onSocketEvent(String event, Object... args) {
        }

        String getEventName() {
            return eventName;
        }

        WebSocketEventListener(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public void onEvent(Object... args) {
            Logger.info(TAG, String.format("WebSocket Event:%s args:%s", eventName, Arrays.toString(args)));
            TaskScheduler.execute(() -> {
                long time = 0;
                // 记录信令
                switch (eventName) {
                    // connect and reconnect are left out here because their listeners report them
                    // with timings; the error events report code 8359997 with the exception
                    // summary.
                    default:
                        RtcStatsReporter.reportWebsocketConnect(
                                0,
                                Arrays.toString(args),
                                eventName,
                                0,
                                time, state == State.IN_ROOM);
                        break;
                    case "connect":
                    case "reconnect":
                        break;
                    case "connect_error":
                    case "reconnect_error":
                    case "error":
                        // For the three error events the first argument is cast to Exception.
                        Exception e = (Exception) args[0];
                        RtcStatsReporter.reportWebsocketConnect(
                                8359997,
                                e.getMessage() + " " + ThrowableFormatter.summarize(e),
                                eventName,
                                0,
                                time, state == State.IN_ROOM);
                        break;
                }
                // onSocketEvent is the per-event hook; the base version does nothing and the listeners
                // below override it.
                onSocketEvent(eventName, args);
            });
        }
    }

    // 加入房间
    private JSONObject buildJoinRoomRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("Authorization", authorization);
        request.put("sessionId", sessionId);
        request.put("roomId", roomId);
        request.put("userId", userId);
        request.put("appId", appId);
        JSONObject param = new JSONObject();
        param.put("deviceType", "android");
        param.put("deviceApi", String.valueOf(Build.VERSION.SDK_INT));
        param.put("cpuType", DeviceInfo.getCpuType());
        param.put("deviceModel", Build.MODEL);
        // Each request also describes the device: API level, CPU, model, device id and, when
        // present, manufacturer and build fingerprint.
        param.put("sdkVersion", "1.29.100");
        param.put("deviceId", DeviceInfo.getDeviceId());
        param.put("channelProfile", String.valueOf(channelProfile));
        if (Build.MANUFACTURER != null) {
            param.put("deviceManufacturer", Build.MANUFACTURER);
        }
        if (Build.FINGERPRINT != null) {
            param.put("buildFingerprint", Build.FINGERPRINT);
        }
        param.putOpt("supportedCodecs", new JSONArray(supportedCodecs));
        request.put("params", param);

        //媒体服务器地址
        if (mediaServerAddr != null) {
            request.put("_mediaServerAddr", mediaServerAddr);
        }

        if (userAgentIp != null) {
            request.put("_userAgentIP", userAgentIp);
        }

        // A JSONException inside this block is only logged, so the request is still sent with
        // whatever part of the controlMessage was built.
        if (transcoding) {
            // 加入transcode命令
            JSONObject transcode = new JSONObject();
            try {
                transcode.put("type", "transcode");
                transcode.put("action", "started");
                if (transcodeConfig != null) {
                    transcode.put("transcodeMeta", transcodeConfig.toJson());
                }
            } catch (JSONException e) {
                Logger.error("SignalingController", "controlMessage happen exception", e);
            }
            request.put("controlMessage", transcode);
        }
        JSONObject userAttributes = new JSONObject();
        userAttributes.put("enableaudio", this.enableAudio);
        userAttributes.put("enablevideo", this.enableVideo);
        // The role is the same for joinRoom and reconnected requests, so changing clientRole
        // before a reconnect changes the role that is sent.
        if (channelProfile == 1 &&
                clientRole == 3) {
            userAttributes.put("role", "silentUser");
        }else {
            userAttributes.put("role", "normalUser");
        }
        request.put("userAttributes", userAttributes);

        Logger.info(TAG, "build join room request:" + request.toString());
        return request;
    }

    /**
     * Carries only the session and the authorization; the server must identify the room from
     * these.
     */
    private JSONObject buildLeaveRoomRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("sessionId", sessionId);
        request.put("Authorization", authorization);
        return request;
    }

    /**
     * The config is stored even when not in a room, so the next join request includes it; in a
     * room a "started" control message is also sent at once.
     */
    public void enableLiveTranscoding(TranscodingConfig args) {
        // 设置或者更新当前配置
        if (!transcoding) {
            transcoding = true;
        }
        transcodeConfig = args;
        if (state != State.IN_ROOM) {
            return;
        }
        JSONObject transcode = new JSONObject();
        try {
            transcode.put("type", "transcode");
            transcode.put("action", "started");
            if (transcodeConfig != null) {
                transcode.put("transcodeMeta", transcodeConfig.toJson());
            }
        } catch (JSONException e) {
            Logger.error("SignalingController", "enable live transcoding happen exception", e);
            return;
        }
        Logger.info(TAG, "enable live transcoding request" + transcode.toString());
        // 发送transcode的开启事件
        emitEvent("controlMessage", transcode, "transcode", null, null, null);
    }

    /**
     * Changes the stored config in place (only when one exists), so later join requests carry the
     * new layout; in a room a "layoutChanged" message is sent as well.
     */
    public void setVideoLayout(TranscodingConfig.VideoLayout video) {
        if (transcodeConfig != null) {
            transcodeConfig.setVideoLayout(video);
        }
        if (state != State.IN_ROOM) {
            return;
        }

        JSONObject transcode = new JSONObject();
        try {
            transcode.put("type", "transcode");
            transcode.put("action", "layoutChanged");
            if (transcodeConfig != null) {
                transcode.put("transcodeMeta", transcodeConfig.toJson());
            }
        } catch (JSONException e) {
            Logger.error("SignalingController", "enable live transcoding happen exception", e);
            return;
        }
        Logger.info(TAG, "set video compositing layout request:" + transcode.toString());
        emitEvent("controlMessage", transcode, "transcode", null, null, null);
    }

    /**
     * Clears the stored config, so later join requests carry no transcode block; in a room a
     * "stopped" message is sent without any metadata.
     */
    public void disableLiveTranscoding() {
        if (transcoding) {
            transcoding = false;
            // 清空
            transcodeConfig = null;
        }

        if (state != State.IN_ROOM) {
            return;
        }
        JSONObject transcode = new JSONObject();
        try {
            transcode.put("type", "transcode");
            transcode.put("action", "stopped");
        } catch (JSONException e) {
            return;
        }
        Logger.info(TAG, "disable live transcoding request:" + transcode.toString());
        emitEvent("controlMessage", transcode, "transcode", null, null, null);
    }

    /**
     * Runs on TaskScheduler, raises the TimeRecord count and then resends by event name; any event
     * other than joinRoom and reconnected is ignored, and so is any call with a null argument.
     */
    public void retrySignaling(JSONObject response, String eventName, JSONObject request, TimeRecord t) {
        TaskScheduler.execute(() -> {
            if (response == null || request == null || eventName == null) {
                return;
            }
            if (t != null) {
                t.setCount(t.getCount() + 1);
            }
            if (eventName.equals("joinRoom")) {
                joinRoom(request, t);
            } else if (eventName.equals("reconnected")) {
                sendReconnected(request, t);
            }
        });
    }

    // 初始化为自由用户或者隐身用户
    public void setClientRole(int cr) {
        // These setters only store values; they take effect when the next join or reconnected
        // request is built, and nothing is sent now.
        TaskScheduler.execute(() -> clientRole = cr);
    }

    public void setChannelProfile(int cp) {
        TaskScheduler.execute(() -> channelProfile = cp);
    }

    public void setEnableVideo(boolean b) {
        TaskScheduler.execute(() -> enableVideo = b);
    }

    public void setEnableAudio(boolean b) {
        TaskScheduler.execute(() -> enableAudio = b);
    }

    // 设置指定的媒体服务器地址
    public void setMediaServerAddr(final String address) {
        TaskScheduler.execute(() -> mediaServerAddr = address);
    }

    /**
     * 监听事件实现区域
     */
    private WebSocketEventListener connectingListener = new WebSocketEventListener("connecting") {
        @Override
        public void onSocketEvent(String event, Object... args) {
            // Marks the start time that the connect and dns_result listeners measure from.
            connectStartTime = System.currentTimeMillis();
        }
    };
    private WebSocketEventListener connectListener = new WebSocketEventListener("connect") {
        @Override
        public void onSocketEvent(String event, Object... args) {
            //reconnect  avoid duplicated
            if (!reconnecting){
                // The connect time is reported only outside a reconnect, because the reconnect
                // listener reports reconnects with its own timing.
                RtcStatsReporter.reportWebsocketConnect(0, null, event, 0, System.currentTimeMillis() - connectStartTime, state == State.IN_ROOM);
            }

            if (state != State.IN_ROOM) {
                // 如果已经不在房间了
                return;
            }

            // The buffer is flushed before reconnectRoom, so queued messages are posted ahead of
            // the "reconnected" request, and while reconnecting the flush drops publish and
            // subscribe.
            flushBufferedMessages();

            if (reconnecting) {
                reconnectRoom();
            }
            Logger.info(TAG, "send buffered message");
        }
    };



    private WebSocketEventListener dnsResultListener = new WebSocketEventListener("dns_result") {

        @Override
        public void onSocketEvent(String s, Object... args) {
            if (args != null && args.length > 0) {
                String dns = (String) args[0];
                Logger.debug(TAG, "DNS ："+ dns);
                // The DNS time is measured from the latest "connecting" event.
                RtcStatsReporter.reportEvent(0, dns, "1tcp_dnsrecv_cmpl",
                        System.currentTimeMillis() - connectStartTime);
            }
        }
    };

    /**
     * These four listeners only report their events; the base onSocketEvent does nothing.
     */
    private WebSocketEventListener connectErrorListener = new WebSocketEventListener("connect_error");
    private WebSocketEventListener disconnectListener = new WebSocketEventListener("disconnect");
    private WebSocketEventListener errorListener = new WebSocketEventListener("error");
    private WebSocketEventListener reconnectErrorListener = new WebSocketEventListener("reconnect_error");

    /**
     * Reacts only while reconnecting: it clears the flag, posts RECONNECT_FAILED, reports
     * connection loss when in a room under a new networkReconnectId, and starts over with
     * tryConnect(0), which closes this socket and uses the next host.
     */
    private WebSocketEventListener reconnectFailedListener = new WebSocketEventListener("reconnect_failed") {
        @Override
        public void onSocketEvent(String event, Object... args) {
            if (!reconnecting) {
                return;
            }

            reconnecting = false;
            EventDispatcher.post(new EngineEvent(EngineEvent.Type.RECONNECT_FAILED));
            if (SignalingController.this.state == SignalingController.State.IN_ROOM) {
                EventDispatcher.post(WebSocketReportEvent.builder(WebSocketReportEvent.WebSocketEventType.CONNECTION_LOST).setRoom(SignalingController.this.roomId).setSession(SignalingController.this.sessionId).build());
            }
            SignalingController.this.networkReconnectId = UUID.randomUUID().toString();
            RtcStatsReporter.reportReconnect(8541004, "retry getroom", null, SignalingController.this.networkReconnectId, "networkChanged", null, SignalingController.this.userId);
            SignalingController.this.tryConnect(0);
        }
    };
    private WebSocketEventListener reconnectListener = new WebSocketEventListener("reconnect") {
        @Override
        public void onSocketEvent(String event, Object... args) {
            // If the interruption began at time T and the reconnect arrives at T plus 4500 ms, the
            // reported downtime is 4500; without an interruption time it is 0.
            final long stime = (SignalingController.this.interruptTime > 0L) ? (System.currentTimeMillis() - SignalingController.this.interruptTime) : 0L;
            RtcStatsReporter.reportWebsocketConnect(0, Arrays.toString(args), event, 0, stime, SignalingController.this.state == SignalingController.State.IN_ROOM);
            RtcStatsReporter.reportReconnected(0, "websocket reconnected " + Arrays.toString(args), null, SignalingController.this.socketReconnectId, "websocket", null, null, stime, SignalingController.this.state == SignalingController.State.IN_ROOM);
            if (!reconnecting) {
                return;
            }
            // RECONNECTION_HACK is posted only while the reconnecting flag is set.
            EventDispatcher.post(new EngineEvent(EngineEvent.Type.RECONNECTION_HACK));
        }
    };
    private WebSocketEventListener reconnectingListener = new WebSocketEventListener("reconnecting") {
        @Override
        public void onSocketEvent(String event, Object... args) {
            // Each reconnecting event gets a new identifier, which the reconnected report later sends
            // as its reconnect id.
            SignalingController.this.socketReconnectId = UUID.randomUUID().toString();
            RtcStatsReporter.reportReconnect(8541001, "websocket reconnecting", null, SignalingController.this.socketReconnectId, "websocket", null, SignalingController.this.userId);
            SignalingController.this.reconnecting = true;
            // The first argument is the attempt number; only attempt 1 records interruptTime and
            // posts CONNECTION_INTERRUPT, so later attempts keep the original start time.
            final int attemptsCount = (int)args[0];
            // The first attempt marks the start of the interruption.
            if (attemptsCount == 1) {
                SignalingController.this.interruptTime = System.currentTimeMillis();
                if (SignalingController.this.state == SignalingController.State.IN_ROOM) {
                    EventDispatcher.post(WebSocketReportEvent.builder(WebSocketReportEvent.WebSocketEventType.CONNECTION_INTERRUPT).setRoom(SignalingController.this.roomId).setSession(SignalingController.this.sessionId).build());
                }
            }
            if (!reconnecting) {
                return;
            }
            EventDispatcher.post(new EngineEvent(EngineEvent.Type.RECONNECTING));
        }
    };

    /**
     * 被动收到信令的处理
     **/
    private SignalingEventListener addStreamListener = new SignalingEventListener("onAddStream") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            // Each signal listener first passes the signal to the outer onSignal, which only logs
            // it, and then parses its own event.
            SignalingController.this.onSignal(signaling, msg);
            final OnStreamStateChangedEvent event = OnStreamStateChangedEvent.parseAdd(msg);
            // A payload that the parser rejects (returns null) is logged and no event is posted.
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    // remove stream
    private SignalingEventListener removeStreamListener = new SignalingEventListener("onRemoveStream") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            SignalingController.this.onSignal(signaling, msg);
            final OnStreamStateChangedEvent event = OnStreamStateChangedEvent.parseRemove(msg);
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    private SignalingEventListener signalingMessageRelayListener = new SignalingEventListener("signalingMessageRelay") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            SignalingController.this.onSignal(signaling, msg);
            final SignalingMessageRelayEvent event = SignalingMessageRelayEvent.parse(msg);
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    private SignalingEventListener bandwidthAlertListener = new SignalingEventListener("onBandwidthAlert") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            // Bandwidth alerts are only passed on for logging; no event is posted.
            SignalingController.this.onSignal(signaling, msg);
        }
    };

    private SignalingEventListener updateStreamAttributesListener = new SignalingEventListener("onUpdateStreamAttributes") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            SignalingController.this.onSignal(signaling, msg);
            final OnStreamStateChangedEvent event = OnStreamStateChangedEvent.parseUpdate(msg);
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    private SignalingEventListener updateUserAttributesListener = new SignalingEventListener("onUpdateUserAttributes") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            SignalingController.this.onSignal(signaling, msg);
            final OnUserStateChangedEvent event = OnUserStateChangedEvent.parseUpdate(msg);
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    private SignalingEventListener streamFailedListener = new SignalingEventListener("streamFailed") {
        @Override
        void onSignal(String signaling, JSONObject msg) {
            // Same checks and parsing as the other stream listeners, with one extra info log.
            Logger.info(TAG, String.format("recv signaling:%s args:%s", "streamFailed", Arrays.toString(new Object[]{msg})));
            SignalingController.this.onSignal(signaling, msg);
            final OnStreamStateChangedEvent event = OnStreamStateChangedEvent.parseFailed(msg);
            if (event == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", signaling, msg));
                return;
            }
            EventDispatcher.post(event);
        }
    };

    private SignalingEventListener userConnectionListener = new SignalingEventListener("userConnection") {

        @Override
        void onSignal(String event, JSONObject args) {
            SignalingController.this.onSignal(event, args);
            // Outside IN_ROOM, remote user connections are ignored completely.
            if (SignalingController.this.state != SignalingController.State.IN_ROOM) {
                return;
            }
            final OnUserStateChangedEvent stateEvent = OnUserStateChangedEvent.parseConnect(args);
            if (stateEvent == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", event, args));
                return;
            }
            // The state event is posted before the silent-user check, so silent users still
            // produce OnUserStateChangedEvent but no OnUserConnectionEvent.
            EventDispatcher.post(stateEvent);
            try {
                // getString throws when userId is missing; the JSONException is only logged, and
                // no connection event is posted.
                String userId = args.getString("userId");
                long sTime = java.lang.System.currentTimeMillis();
                Map<String, Object> attributes = new HashMap<>();
                Iterator<String> iter = args.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = args.get(key);
                    attributes.put(key, value);
                }

                // Users without a role are treated as "normalUser", which also makes the role's
                // toString below safe.
                if (!attributes.containsKey("role")) {

                    attributes.put("role", "normalUser");
                }
                // With channel profile 1, users with the role "silentUser" stop here.
                if (channelProfile == 1 &&
                        "silentUser".equals(attributes.get("role"))) {
                    return;
                }


                RemoteUser remoteUser = new RemoteUser(userId, sTime);
                remoteUser.attributes = attributes;
                // Missing enableaudio or enablevideo attributes read as false.
                remoteUser.enableAudio = Boolean.parseBoolean(String.valueOf(attributes.get("enableaudio")));
                remoteUser.enableVideo = Boolean.parseBoolean(String.valueOf(attributes.get("enablevideo")));
                remoteUser.role = attributes.get("role").toString();
                remoteUser.setVideoEnabled(remoteUser.enableVideo);
                OnUserConnectionEvent e = new OnUserConnectionEvent();
                e.remoteUser = remoteUser;
                e.connected = true;
                EventDispatcher.post(e);
            } catch (JSONException e) {
                Logger.debug(TAG, "unable to get userId when connect");
            }
        }
    };

    private SignalingEventListener customMessageListener = new SignalingEventListener("customMessage") {

        @Override
        void onSignal(String event, JSONObject args) {
            // The ack reply goes out before any handling, and a custom message is posted whatever
            // the room state is.
            sendAckResponse(event, args);
            SignalingController.this.onSignal(event, args);
            EventDispatcher.post(new CustomMessageEvent(args));
        }
    };

    private SignalingEventListener engineControlMessageListener = new SignalingEventListener("engineControlMessage") {

        @Override
        void onSignal(String event, JSONObject args) {
            // The ack is sent even outside a room, but the ClientDataEvent is posted only in
            // IN_ROOM.
            sendAckResponse(event, args);
            SignalingController.this.onSignal(event, args);
            if (SignalingController.this.state != SignalingController.State.IN_ROOM) {
                return;
            }
            Logger.debug("SignalingController", "onEngineControlMessage : " + args);
            EventDispatcher.post(new ClientDataEvent("engineControlMessage", args, "signalserver"));
        }
    };

    private SignalingEventListener userDisconnectionListener = new SignalingEventListener("userDisconnection") {

        @Override
        void onSignal(String event, JSONObject args) {
            // Unlike userConnection this doesn't check the room state; the removed user is always
            // reported with the role "normalUser".
            SignalingController.this.onSignal(event, args);
            final OnUserStateChangedEvent stateEvent = OnUserStateChangedEvent.parseDisconnect(args);
            if (stateEvent == null) {
                Logger.warn("SignalingController", String.format("recv bad signaling:%s message:%s", event, args));
                return;
            }
            EventDispatcher.post(stateEvent);
            try {
                String userId = args.getString("userId");
                Logger.info(TAG, "removeUser:" + userId);

                OnUserConnectionEvent e = new OnUserConnectionEvent();
                RemoteUser remoteUser = new RemoteUser(userId);
                remoteUser.role = "normalUser";
                e.remoteUser = remoteUser;
                e.connected = false;
                EventDispatcher.post(e);
            } catch (JSONException e) {
                Logger.debug(TAG, "unable to get userId when disconnect");
            }
        }
    };

}
