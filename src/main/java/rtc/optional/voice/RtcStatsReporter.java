/*
 * Builds one JSON event for each SDK, connection, media or device occurrence and passes each one
 * through dispatchReport. dispatchReport adds the shared context and hands the event to the report
 * sink. The setters fill static context fields such as room, user, session, trace, servers, join
 * time and role. Report methods read these fields when a report is built, so a field must be set
 * before the events it should describe. Failures while building JSON are logged and never thrown
 * to callers. md5Hex fingerprints error text, ReportEvent names the event kinds, and
 * buildCommonInfo returns its object to the caller instead of dispatching it.
 */
package rtc.optional.voice;

import android.os.Build;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcStatsReporter {
    /**
     * These fixed values are added to every dispatched report as project_key, product_line and
     * report_version.
     */
    private static final String PROJECT_KEY = "RtcEngine";
    private static final String PRODUCT_LINE = "rtc";
    private static final int REPORT_VERSION = 5;
    /**
     * Topic name passed to the sink with every report.
     */
    private static final String MONITOR_LOG_TOPIC = "live_webrtc_monitor_log";

    /**
     * Tag for printing the full text of a dispatched report. STATISTICS_TAG is separate and
     * carries this class's own warnings and errors.
     */
    public static final String REPORT_TAG = "REPORT";
    private static final String STATISTICS_TAG = "StatisticsReport";
    /**
     * md5Hex returns ZERO_HASH for null text and ERROR_HASH when MD5 is unavailable. Both have the
     * same 32-character length as a real digest, so error_hashcode always has one width.
     */
    private static final String ZERO_HASH = "00000000000000000000000000000000";
    private static final String ERROR_HASH = "00000000000000000000000000000001";

    public static final String RECONNECTING_MESSAGE = "peerconnection reconnecting";

    /**
     * Process-wide context, overwritten by the setters with no checks. A change affects only
     * reports built afterwards. In dispatchReport, null room and user become "", but a null app id
     * or config server drops its key.
     */
    private static String appId = "";
    private static String roomId = "";
    private static String userId = "";
    private static String sessionId = "";
    private static String traceId = "";
    private static String signalingServer = "";
    private static String configServer = "";
    /**
     * Epoch milliseconds at the start of the join. Zero means unset, and then join and leave
     * reports send an elapse of 0.
     */
    private static long joinTimeMillis = 0;
    /**
     * Copied into join and leave reports as channel_role.
     */
    private static int channelRole = 0;
    /**
     * When true, stream and media statistics reports are printed too; by default they are only
     * sent to the sink.
     */
    private static boolean verbose = false;
    /**
     * Gives each dispatched report an increasing report_id, starting at 1. Being atomic, it gives
     * distinct ids even when reports are dispatched from several threads at once.
     */
    private static final AtomicLong reportIdSequence = new AtomicLong(0L);

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    public static void setRoomId(String value) {
        roomId = value;
    }
    /**
     * Setting null or "" makes the next getSessionId call generate and store a random id.
     */
    public static void setSessionId(String value) {
        sessionId = value;
    }
    public static void setUserId(String value) {
        userId = value;
    }
    /**
     * trace_id is added only while this holds a non-empty value.
     */
    public static void setTraceId(String traceId) {
        RtcStatsReporter.traceId = traceId;
    }

    public static void setAppId(String value) {
        appId = value;
    }

    /**
     * Expects a System.currentTimeMillis() value, because elapse is worked out by subtracting it
     * from that same clock.
     */
    public static void setJoinTime(long joinTime) {
        joinTimeMillis = joinTime;
    }

    public static void setChannelRole(int role) {
        channelRole = role;
    }

    public static void setSignalingServer(String signalingServer) {
        RtcStatsReporter.signalingServer = signalingServer;
    }

    public static void setConfigServer(String configServer) {
        RtcStatsReporter.configServer = configServer;
    }

    /**
     * Records the result of one public SDK call under the caller's API name.
     */
    public static void reportApiCall(int errorCode, String message, String sdkApiName) {
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            // A null message becomes "" so the key is always present. org.json drops a key whose
            // value is null, which is what happens to a null sdkApiName.
            report.put("message", message == null ? "" : message);
            report.put("sdk_api_name", sdkApiName);
            dispatchReport(ReportEvent.RTC_SDK_API_CALL, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build request room json error", e);
        }
    }

    /**
     * Same shape as reportApiCall, but names a callback and is sent as RTC_SDK_CALLBACK.
     */
    public static void reportCallbackCall(int errorCode, String message, String sdkCallbackName) {
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            report.put("sdk_callback_name", sdkCallbackName);
            dispatchReport(ReportEvent.RTC_SDK_CALLBACK, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build request room json error", e);
        }
    }
    /**
     * 上报加入房间结果
     */
    public static void reportJoinRoomSuccess(int errorCode, String message) {
        // Reads channelRole and joinTimeMillis when it runs, so setJoinTime and setChannelRole
        // must come first.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            report.put("channel_role", channelRole);
            // The Build fields are guarded so the device keys are always present, even when empty.
            report.put("deviceManufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            report.put("deviceModel", Build.MODEL == null ? "" : Build.MODEL);
            // Time from the join start to this report. Example: join at 1000 and now 3500 gives
            // 2500; an unset join time gives 0.
            report.put("elapse", joinTimeMillis > 0 ? System.currentTimeMillis() - joinTimeMillis :  0);
            dispatchReport(ReportEvent.RTC_JOIN_ROOM, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build join room success error", e);
        }
    }

    public static void reportLeaveRoom(int errorCode, String message) {
        // sessionId starts as "" and getSessionId never stores null, so this returns early only
        // after setSessionId(null).
        if (sessionId == null) {
            return ;
        }

        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            // Measured from the same join start as the join report, so it covers the whole stay
            // when the join time is not reset.
            report.put("elapse", joinTimeMillis > 0 ? System.currentTimeMillis() - joinTimeMillis :  0);
            report.put("channel_role", channelRole);
            dispatchReport(ReportEvent.RTC_LEAVE_ROOM, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build request room json error", e);
        }
    }

    /**
     * 上报 transport ext server 事件
     */
    public static void reportTransportExt(int errorCode, String message,
                                      String eventType, long cost) {
        // cost is sent unchanged as elapse, in whatever unit the caller measured.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            report.put("transport_ext_event", eventType);
            report.put("elapse", cost);
            dispatchReport(ReportEvent.RTC_TRANSPORT_EXT, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build transport_ext connect success", e);
        }
    }

    /**
     * 上报websocket事件
     */
    public static void reportWebsocketConnect(int errorCode, String message,
                                              String eventType, int attempts, long cost, boolean inRoom) {
        // Adds the signaling server as set at build time, the number of attempts, and in_room as 1
        // or 0 rather than a boolean.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            report.put("websocket_event", eventType);
            report.put("attempts", attempts);
            report.put("elapse", cost);
            report.put("signaling_server", signalingServer);
            report.put("in_room", inRoom ? 1 : 0);
            dispatchReport(ReportEvent.RTC_WEBSOCKET, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build websocket connect success", e);
        }
    }

    /**
     * Reports one step of the websocket connection, such as the DNS result.
     */
    public static void reportEvent(int errorCode, String message, String eventType, long cost) {
        // Shares the RTC_WEBSOCKET event kind with reportWebsocketConnect but carries no attempts
        // or in_room keys.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "" : message);
            report.put("websocket_event", eventType);
            report.put("elapse", cost);
            report.put("signaling_server", signalingServer);
            dispatchReport(ReportEvent.RTC_WEBSOCKET, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build websocket event", e);
        }
    }

    /**
     * 上报signaling result
     */
    public static void reportSignaling(int errorCode, String message, String eventType,
                                       String signalingType, String streamId,
                                       String streamUserId, long cost) {

        // Passes a null pc session id, so the report has no pc_session_id key at all.
        reportSignalingWithSession(errorCode, message, eventType, signalingType, streamId,
                streamUserId, cost, null);
    }

    public static void reportSignalingWithSession(int errorCode, String message,
                                                  String eventType, String signalingType,
                                                  String streamId, String streamUserId,
                                                  long cost, String pcSessionId) {
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            // The message is not defaulted here, so a null message leaves the report without a
            // message key.
            report.put("message", message);
            report.put("signaling_server", signalingServer);
            report.put("signaling_event", eventType);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("elapse", cost);
            // Added only when given, so reportSignaling and this method differ only by this key.
            if (pcSessionId != null) {
                report.put("pc_session_id", pcSessionId);
            }
            // Always present, as "" when no type is given.
            report.put("signaling_type", signalingType == null ? "" : signalingType);
            dispatchReport(ReportEvent.RTC_SIGNALING, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    /**
     * 上报subscribe信令
     */
    public static void reportSubscribe(int errorCode, String message, String pcSessionId,
                                       String streamId, String streamUserId, String direction,
                                       long cost) {
        // The stream id is sent as given, so a null stream id drops the key; reportPublish
        // defaults it to "" instead.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message);
            report.put("signaling_server", signalingServer);
            report.put("pc_session_id", pcSessionId);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("direction", direction);
            report.put("elapse", cost);
            dispatchReport(ReportEvent.RTC_SUBSCRIBE, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    /**
     * 上报publish信令
     */
    public static void reportPublish(int errorCode, String message, String pcSessionId,
                                       String streamId, String streamUserId, String direction,
                                       long cost) {
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message);
            report.put("signaling_server", signalingServer);
            report.put("pc_session_id", pcSessionId);
            // Unlike reportSubscribe, a null stream id still yields a stream_id key.
            report.put("stream_id", streamId == null ? "" : streamId);
            report.put("stream_user_id", streamUserId);
            report.put("direction", direction);
            report.put("elapse", cost);
            dispatchReport(ReportEvent.RTC_PUBLISH, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    public static void reportCreateMedia(int errorCode, String message, String mediaType,
                                         long elapse) {
        // A null message or media type drops its key, since neither is defaulted.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message);
            report.put("media_type", mediaType);
            report.put("elapse", elapse);
            dispatchReport(ReportEvent.RTC_CREATE_MEDIA, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    public static void reportReconnect(int errorCode, String message, String pcSessionId,
                                       String reconnectId, String reconnectType,
                                       String streamId, String streamUserId) {
        // The reconnect id, reconnect type and pc session id are defaulted to "", so those keys
        // are always present. The stream keys are not defaulted.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("reconnect_id", reconnectId == null ? "" : reconnectId);
            report.put("reconnect_type", reconnectType == null ? "" : reconnectType);
            report.put("pc_session_id", pcSessionId == null ? "" : pcSessionId);
            dispatchReport(ReportEvent.RTC_RECONNECT, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    public static void reportReconnected(int errorCode, String message, String pcSessionId,
                                         String reconnectId, String reconnectType,
                                         String streamId, String streamUserId,
                                         long elapse, boolean inRoom) {
        // Same keys as reportReconnect plus elapse and in_room, sent as RTC_RECONNECTED so the
        // start and the end of a reconnect can be paired by reconnect_id.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("reconnect_id", reconnectId == null ? "" : reconnectId);
            report.put("reconnect_type", reconnectType == null ? "" : reconnectType);
            report.put("pc_session_id", pcSessionId == null ? "" : pcSessionId);
            report.put("elapse", elapse);
            report.put("in_room", inRoom ? 1 : 0);
            dispatchReport(ReportEvent.RTC_RECONNECTED, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build signaling error", e);
        }
    }

    public static void reportFirstRemoteVideoRender(long elapse, String pcSessionId,
                                                    String streamId, String streamUserId) {
        // Has no error_code or message, only the timing and the ids of the rendered stream.
        try {
            JSONObject report = new JSONObject();
            report.put("pc_session_id", pcSessionId);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("elapse", elapse);
            dispatchReport(ReportEvent.FIRST_REMOTE_VIDEO_RENDER, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build render first remote video", e);
        }
    }

    public static void reportFirstRemoteAudioRender(long elapse, String pcSessionId,
                                                    String streamId, String streamUserId) {
        // Same keys as reportFirstRemoteVideoRender, sent as FIRST_REMOTE_AUDIO_RENDER.
        try {
            JSONObject report = new JSONObject();
            report.put("pc_session_id", pcSessionId);
            report.put("elapse", elapse);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            dispatchReport(ReportEvent.FIRST_REMOTE_AUDIO_RENDER, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build render first remote video", e);
        }
    }
    /**
     * 上报create offer事件
     */
    public static void reportCreateOffer(int errorCode, String message,
                                         String pcSessionId, String streamId,
                                         String streamUserId, String direction,
                                         long cost) {
        // A null message becomes "", but null ids or a null direction drop their keys.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("pc_session_id", pcSessionId);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("direction", direction);
            dispatchReport(ReportEvent.RTC_CREATE_OFFER, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build create offer event failed", e);
        }
    }

    public static void reportRecvAnswer(int errorCode, String message,
                                        String pcSessionId, String streamId, String streamUserId,
                                        String direction, long cost, boolean isLocal) {
        // is_local is sent as 1 or 0.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("pc_session_id", pcSessionId);
            report.put("direction", direction);
            report.put("is_local", isLocal ? 1 : 0);
            dispatchReport(ReportEvent.RTC_RECV_ANSWER, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build create offer event failed", e);
        }
    }

    public static void reportOfferAndAnswer(int errorCode, String message,
                                            String pcSessionId,
                                            String streamId,
                                            String streamUserId,
                                            String direction,
                                            long cost,
                                            boolean isLocal) {
        // Same keys as reportRecvAnswer, under the RTC_OFFER_AND_ANSWER event.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("pc_session_id", pcSessionId);
            report.put("is_local", isLocal ? 1 : 0);
            report.put("stream_id", streamId);
            report.put("direction", direction);
            report.put("stream_user_id", streamUserId);
            dispatchReport(ReportEvent.RTC_OFFER_AND_ANSWER, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build create offer event failed", e);
        }
    }

    public static void reportSetDescription(int errorCode, String message,
                                            String pcSessionId,
                                            String streamId,
                                            String streamUserId,
                                            String direction,
                                            long cost,
                                            boolean isLocal) {
        // Same keys as reportOfferAndAnswer, under RTC_SET_DESCRIPTION.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("pc_session_id", pcSessionId);
            report.put("is_local", isLocal ? 1 : 0);
            report.put("stream_id", streamId);
            report.put("direction", direction);
            report.put("stream_user_id", streamUserId);
            dispatchReport(ReportEvent.RTC_SET_DESCRIPTION, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build set description success failed", e);
        }
    }

    public static void reportIceEvent(int errorCode, String message,
                                      String pcSessionId,
                                      String streamId, String streamUserId,
                                      String direction, long cost) {
        // Like reportCreateOffer, but sent as RTC_ICE.
        try {
            JSONObject report = new JSONObject();
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("pc_session_id", pcSessionId);
            report.put("direction", direction);
            dispatchReport(ReportEvent.RTC_ICE, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build set description success failed", e);
        }
    }

    public static void reportIceState(int errorCode, String message, String pcSessionId, String iceState,
                                      String streamId, String streamUserId, String direction,
                                      long cost, boolean ifVpn) {
        // is_vpn stays a JSON boolean, unlike in_room and is_local, which are sent as 1 or 0.
        try {
            JSONObject report = new JSONObject();
            report.put("ice_state", iceState);
            report.put("error_code", errorCode);
            report.put("message", message == null ? "": message);
            report.put("elapse", cost);
            report.put("stream_id", streamId);
            report.put("stream_user_id", streamUserId);
            report.put("pc_session_id", pcSessionId);
            report.put("direction", direction);
            report.put("is_vpn", ifVpn);
            dispatchReport(ReportEvent.RTC_ICE_STATE, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build set description success failed", e);
        }
    }

    /**
     * The caller's object is changed in place, because dispatchReport adds the common keys to it.
     * Reusing the object overwrites those keys, and any caller key with the same name is replaced.
     * A null report is logged and dropped.
     */
    public static void reportStreamStatistics(JSONObject report) {
        dispatchReport(ReportEvent.RTC_STREAM_STATISTICS, report);
    }

    /**
     * Same in-place behaviour as reportStreamStatistics, under RTC_RENDER_STATISTICS.
     */
    public static void reportRenderStatistics(JSONObject report) {
        dispatchReport(ReportEvent.RTC_RENDER_STATISTICS, report);
    }

    public static void reportMediaStatistics(double cpuUsage, double memoryUsage,
                                             JSONArray stats) {
        // Wraps the per-stream array with CPU and memory figures. Unless verbose is set, this
        // event is sent but not printed.
        try {
            JSONObject report = new JSONObject();
            report.put("cpu_usage", cpuUsage);
            report.put("memory_usage", memoryUsage);
            report.put("streams_info", stats);
            dispatchReport(ReportEvent.RTC_MEDIA_STATISTICS, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build report media statistics failed", e);
        }
    }

    public static void reportTransportStatistics(JSONArray transports) {
        // Wraps the transport array under transports_info. This event is printed as well as sent.
        try {
            JSONObject report = new JSONObject();
            report.put("transports_info", transports);
            dispatchReport(ReportEvent.RTC_TRANSPORT_STATISTICS, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build report transport statistics failed", e);
        }
    }

    public static void reportError(int errorCode, String errorMessage) {
        try {
            // error_hashcode gives equal messages equal fingerprints for grouping. A null message
            // gives ZERO_HASH and an empty message.
            JSONObject report = new JSONObject();

            report.put("error_code", errorCode);
            report.put("error_hashcode", md5Hex(errorMessage));
            report.put("message", errorMessage == null ? "" : errorMessage);
            dispatchReport(ReportEvent.RTC_ERROR, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build render first remote video", e);
        }
    }

    public static void reportCameraEvent(String message, String eventType, boolean isFront) {
        try {
            // is_front_camera stays a JSON boolean.
            JSONObject report = new JSONObject();
            report.put("message", message == null ? "" : message);
            report.put("camera_event", eventType);
            report.put("is_front_camera", isFront);
            dispatchReport(ReportEvent.RTC_CAMERA, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build camera event error", e);
        }
    }

    public static void reportPermissionError(int errorCode, String errorMessage) {
        try {
            // Shares RTC_PERMISSION with reportMediaPermission. This one carries error_code, and
            // the other carries permission_type and authorization_status.
            JSONObject report = new JSONObject();

            report.put("error_code", errorCode);
            report.put("message", errorMessage == null ? "" : errorMessage);
            dispatchReport(ReportEvent.RTC_PERMISSION, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build permission error", e);
        }
    }

    public static void reportMediaPermission(String permissionType, boolean status, String message) {
        try {
            // authorization_status stays a JSON boolean, and a null permission type drops its key.
            JSONObject report = new JSONObject();

            report.put("permission_type", permissionType);
            report.put("authorization_status", status);
            report.put("message", message == null ? "" : message);
            dispatchReport(ReportEvent.RTC_PERMISSION, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build check media permission error", e);
        }
    }

    public static void reportGetConfig(int code, String message, int elapse, String host,
                                       String type) {
        try {
            // elapse is an int here, where most other reports take a long.
            JSONObject report = new JSONObject();

            report.put("error_code", code);
            report.put("message", message == null ? "" : message);
            report.put("elapse", elapse);
            report.put("host", host);
            report.put("type", type);
            dispatchReport(ReportEvent.RTC_GET_CONFIG, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build permission error", e);
        }
    }

    public static void reportLibraryError(int code, String message) {
        try {
            // Only a code and a message, under RTC_SDK_LIBRARY_ERROR.
            JSONObject report = new JSONObject();

            report.put("error_code", code);
            report.put("message", message == null ? "" : message);
            dispatchReport(ReportEvent.RTC_SDK_LIBRARY_ERROR, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build permission error", e);
        }
    }

    public static void reportVideoCapture(int code, String message, int framerate, boolean external) {
        try {
            // external is sent as 1 or 0.
            JSONObject report = new JSONObject();

            report.put("error_code", code);
            report.put("message", message == null ? "" : message);
            report.put("framerate", framerate);
            report.put("external", external ? 1 : 0);
            dispatchReport(ReportEvent.RTC_VIDEO_CAPTURE, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build permission error", e);
        }
    }

    /**
     * 分发上报事件
     */
    private static void dispatchReport(ReportEvent event, JSONObject report) {
        // A null event or report is logged and dropped, because nothing can be stamped on it.
        if (event == null || report == null) {
            Logger.warn(STATISTICS_TAG, String.format("Watch warning: event = %s, report = %s",
                    event == null ? "null" : event.name(), report == null ? "null" : report));
            return;
        }
        try {
            // The enum itself is stored. When the object is serialized as text, it appears through
            // toString as the lowercase name, for example rtc_join_room.
            report.put("event_key", event);
            report.put("rtc_app_id", appId);
            // The build identifiers are fixed literals, the same on every report.
            report.put("rtc_sdk_version", "1.29.100");
            report.put("rtc_sdk_git_commit", "57bd591f678072e40acf9b866fea92ff337abe8b");
            report.put("rtc_webrtc_git_commit", "8ac7852ff8");
            report.put("project_key", PROJECT_KEY);
            report.put("product_line", PRODUCT_LINE);
            report.put("report_version", REPORT_VERSION);

            // A null config server or app id drops its key. Room and user are instead defaulted to
            // "".
            report.put("config_server", configServer);
            report.put("room_id", roomId == null ? "" : roomId);
            report.put("user_id", userId == null ? "" : userId);
            // May generate and store a random session id. That id then stays on every later report
            // until setSessionId replaces it.
            report.put("session_id", getSessionId());
            // time and timestamp are read from the clock separately.
            report.put("time", System.currentTimeMillis());
            report.put("timestamp", System.currentTimeMillis());
            // Increments once per report that gets this far, so a report dropped above uses no id.
            report.put("report_id", reportIdSequence.incrementAndGet());
            if (traceId != null && traceId.length() > 0) {
                report.put("trace_id", traceId);
            }
        } catch (JSONException e) {
            // Any failure here drops the whole report before it is printed or sent.
            Logger.warn(STATISTICS_TAG, "unable to report statistics", e);
            return;
        }


        //白名单，视频流统计和Media统计不做输出
        if (event != ReportEvent.RTC_STREAM_STATISTICS && event != ReportEvent.RTC_MEDIA_STATISTICS || verbose) {
            //打印上报内容
            Logger.warn(REPORT_TAG, String.format("%s", report));
        }

        //客户端数据上报
        ReportSink handler = ReportSinkProvider.getReportSink();
        // The sink is looked up on every report, so a sink installed later gets later reports.
        // With no sink the report is only logged and is not buffered.
        if (handler != null) {
            handler.report(MONITOR_LOG_TOPIC, report);
        } else  {
            Logger.warn(STATISTICS_TAG, String.format("Watch warning: handler = null，" +
                            " event:%s， report:%s", event.name(), report));
        }
    }

    /**
     * Fixed os, platform, channel and SDK fields, plus the device's API level, around the given
     * ids. The object is returned rather than dispatched, and JSON errors pass to the caller.
     */
    public static JSONObject buildCommonInfo(String deviceID, String aid, String appVersion) throws JSONException {
        JSONObject commonInfo = new JSONObject();
        commonInfo.put("aid", aid);
        commonInfo.put("os", "Android");
        commonInfo.put("device_id", deviceID);
        commonInfo.put("device_platform", "android");
        commonInfo.put("app_version", appVersion);
        commonInfo.put("channel", "local_test");
        commonInfo.put("sdk_version", "1.29.100");
        commonInfo.put("sdk_int", Build.VERSION.SDK_INT);
        return commonInfo;
    }

    /**
     * Creates the session id the first time it is needed when none is set. Example: with sessionId
     * "", the first call stores a new UUID and later calls return that same value.
     */
    public static String getSessionId() {
        String sid = sessionId;
        if (TextUtils.isEmpty(sid)) {
            sid = UUID.randomUUID().toString();
            sessionId = sid;
        }
        return sid;
    }

    private static String md5Hex (String content) {
        // A fixed value instead of a digest, so error_hashcode is never missing.
        if (content == null) {
            return ZERO_HASH;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(content.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a signed byte into 0 to 255. Example: byte -13 becomes 243,
                // written as "f3".
                int i = b & 0xff;
                String hexString = Integer.toHexString(i);
                // Pads single-digit values, so byte 10 becomes "0a" and 16 bytes always give 32
                // characters.
                if (i < 0x10) {
                    sb.append('0');
                }
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(STATISTICS_TAG, "getMD5 no such algorithm exception", e);
        }
        // Reached only when MD5 is unavailable.
        return ERROR_HASH;
    }

    /**
     * 定义上报事件类型
     */
    public enum ReportEvent {
        RTC_SDK_API_CALL,
        RTC_SDK_CALLBACK,
        RTC_JOIN_ROOM,
        RTC_LEAVE_ROOM,
        RTC_GET_ROOM,
        RTC_TRANSPORT_EXT,
        RTC_WEBSOCKET,
        RTC_SIGNALING,
        RTC_CREATE_MEDIA,
        RTC_PUBLISH,
        RTC_SUBSCRIBE,
        RTC_CREATE_OFFER,

        RTC_RECV_ANSWER,
        RTC_OFFER_AND_ANSWER,
        RTC_ICE,
        RTC_ICE_STATE,
        RTC_ICE_CANDIDATE_PAIR,
        RTC_ICE_CANDIDATE_INFO,
        RTC_SET_DESCRIPTION,
        FIRST_REMOTE_VIDEO_RENDER,
        FIRST_REMOTE_AUDIO_RENDER,
        RTC_DEVICE_STATISTICS,
        RTC_STREAM_STATISTICS,
        RTC_MEDIA_STATISTICS,
        RTC_TRANSPORT_STATISTICS,
        RTC_RECONNECT,
        RTC_RECONNECTED,
        RTC_ERROR,
        RTC_PERMISSION,
        RTC_GET_CONFIG,
        RTC_SDK_LIBRARY_ERROR,
        RTC_VIDEO_CAPTURE,
        RTC_RATE,
        RTC_CAMERA,
        RTC_RENDER_STATISTICS;

        /**
         * The lowercase name is the text form of event_key. Example: RTC_ICE_STATE becomes
         * rtc_ice_state.
         */
        @Override
        public String toString() {
            return this.name().toLowerCase(Locale.US);
        }
    }

    public static void reportRate(String callId, int rating, String rateMessage) {
        // The keys are callId, rating and rate_message, and a null callId or rate message drops
        // its key.
        try {
            JSONObject report = new JSONObject();

            report.put("callId", callId);
            report.put("rating", rating);
            report.put("rate_message", rateMessage);
            dispatchReport(ReportEvent.RTC_RATE, report);
        } catch (JSONException e) {
            Logger.error(STATISTICS_TAG, "build request room json error", e);
        }
    }
}
