/*
 * Runs one WebRTC peer connection that either publishes the local camera and microphone or
 * subscribes to one remote stream, and carries out the signaling for it as messages posted to an
 * event dispatcher. start() builds the connection, adds local tracks when publishing, and creates
 * an offer. When ICE gathering completes, the local SDP is sent in a publish or subscribe request,
 * and the server's answer, which arrives through onSignalingMessage, becomes the remote
 * description. ICE state changes drive onConnected and onIceFailed, and onIceFailed schedules a
 * reconnect with a doubling delay. Native callbacks are re-posted through TaskScheduler by wrapper
 * observers, and a stats loop runs every two seconds while the session is ready.
 */
package rtc.optional.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bytedance.webrtc.TrackInitParameters;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements AudioSinkProvider.Callback so that the audio sink built in the constructor can report
 * the first audio it sees back through onFirstAudio. One instance serves a single stream in one
 * direction, fixed by whether startPublish was called.
 */
@SuppressLint("DefaultLocale")
public class PeerConnectionSession implements AudioSinkProvider.Callback {

    /**
     * Lifecycle status. createOffer sets Initializing, sending a publish or subscribe request sets
     * Initialized, an accepted answer sets Connecting, and onConnected sets Connected.
     * scheduleReconnect sets StreamFailed, and closePeerConnection resets to Ready. Stats reach
     * the listener only while the status is Connected.
     */
    enum ClientStatus {
        ClientStatusReady,
        ClientStatusInitializing,
        ClientStatusInitialized,
        ClientStatusConnecting,
        ClientStatusConnected,
        ClientStatusStreamFailed
    }

    /**
     * StartSubscribe sends a subscribe request, and StopSubscribe sends an unsubscribe.
     * UpdateMediaSubscribe either changes the subscription config, stops the whole connection, or
     * starts the session, depending on subscribeStarted and on which media the quality asks for.
     */
    enum SubscribeAction {
        StartSubscribe,
        StopSubscribe,
        UpdateMediaSubscribe
    }

    /**
     * onStatsReport is called from the two-second stats loop, and only while the status is
     * Connected. onSessionClosed is called at the end of every closePeerConnection.
     */
    public interface StatsListener {
        void onStatsReport(RTCStatsReport report, String userId, String streamId);

        void onSessionClosed(String userId, String streamId);
    }

    private static final boolean debugEnabled = false;
    /**
     * Besides serving as fecType values, modeNone (0) is the starting retry count for publish and
     * subscribe requests.
     */
    private static final int modeNone = 0;
    private static final int modeOne = 1;
    private static final int modeTwo = 2;
    /**
     * Initial fecType, kept when an answer names neither FEC scheme.
     */
    private static final int invalidIndex = -1;
    private String userId;
    private String streamId;
    /**
     * Set only by startPublish. It selects the publish or subscribe path in nearly every method
     * and in the stats direction.
     */
    private boolean publisher = false;
    /**
     * Null before start and again after closePeerConnection. Posted callbacks check it because
     * they can run after a close.
     */
    private PeerConnection peerConnection = null;
    /**
     * For a publisher this is the locally captured stream, and it is kept across closes so a
     * restart reuses it. For a subscriber it is the remote stream handed over in onAddStream.
     */
    private MediaStream localStream;
    /**
     * Held so that closePeerConnection can detach the inner observers from these wrappers, which
     * silences any callbacks still queued.
     */
    private SdpObserverWrapper offerObserver;
    private SdpObserverWrapper answerObserver;
    private PeerConnectionFactory peerConnectionFactory;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private VideoSinkInfo frameConsumer;
    private AudioSinkProvider audioSink;
    private String roomId;
    /**
     * Read by the stats loop to decide whether the listener gets reports. Written at each step of
     * the signaling flow.
     */
    private ClientStatus clientStatus = ClientStatus.ClientStatusReady;
    private String appKey;
    /**
     * True once a subscribe has been sent, or marked as pending through UpdateMediaSubscribe. It
     * gates both unsubscribe and config updates.
     */
    private boolean subscribeStarted = false;
    private boolean dataEnabled = true;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private StreamStatsManager statsCollector;
    /**
     * requestTime, publishRequestTime, publishTime, subscribeTime, localSdpTime, remoteSdpTime and
     * reconnectTime are start stamps in wall-clock milliseconds. The reports take the difference
     * from the current time.
     */
    private long requestTime;
    private long publishRequestTime;
    private long publishTime;
    private long subscribeTime;
    private long updateTime;
    private long unsubscribeTime;
    private long localSdpTime;
    private long remoteSdpTime;
    private long reconnectTime;
    private StatsListener listener;
    /**
     * Becomes modeNone for an answer that names ulpfec and modeOne for one that names rsfec. It is
     * passed to the stream stats as the FEC kind.
     */
    private int fecType = invalidIndex;
    private boolean pliRelay;
    /**
     * Captured when ICE gathering completes, so the SDP sent in requests already carries the
     * gathered candidates.
     */
    private SessionDescription localSdp;
    /**
     * Zero means no stats round has run yet. reportStatsLoop seeds it, and closePeerConnection
     * clears it.
     */
    private long lastStatsTime;
    private boolean volumeIndicatorEnabled = false;
    /**
     * Delay in milliseconds between volume stats polls. Replaced by enableVolumeIndicator.
     */
    private int volumeIntervalMs = 500;
    private boolean videoMuted = false;
    private boolean audioMuted = false;
    /**
     * Set by start and cleared by stopSession. Mute changes only trigger a subscription update
     * while this is true.
     */
    private boolean started = false;
    /**
     * When false, subscribe requests send extra signaling reports and SUBSCRIBED events, and
     * reconnect restarts only if the session was ready.
     */
    private boolean autoSubscribe = true;
    /**
     * The wanted subscription: audio and video flags plus a spatial layer. Requests take a copy so
     * a reply can be matched against the current value.
     */
    private SubConfigInfo quality;
    private boolean connected = false;
    /**
     * Set when a config update is asked for before ICE connects. onConnected consumes it.
     */
    private boolean needResubscribe = false;
    /**
     * True only after the server has confirmed a subscription whose quality still equals the
     * current one. Cleared by quality changes and by close.
     */
    private boolean subscribeSucceeded = false;
    /**
     * Guards against a second stats loop. It is cleared when the loop sees the session is no
     * longer ready.
     */
    private boolean statsScheduled = false;
    /**
     * True from the end of a successful start until closePeerConnection. Subscription requests are
     * dropped while it is false.
     */
    private boolean sessionReady = false;
    private boolean screenShare = false;
    private boolean localVideoEnabled = true;
    private boolean localAudioEnabled = true;
    private CaptureParams videoConfig = null;
    /**
     * videoWidth, videoHeight and videoConfig are used only when customCaptureSet is true, to
     * adapt the capture output format.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean customCaptureSet = false;
    private long createTime = 0;
    private String sessionId;
    /**
     * A fresh UUID for each reconnect, linking the reconnecting report to the later reconnected
     * report.
     */
    private String reconnectId = null;
    /**
     * Regenerated for each publish or subscribe request. Answers carrying a different id are
     * ignored.
     */
    private String eventSessionId;
    /**
     * getRetryDelay gives 1000 ms for retries 1 through 5 and 5000 ms after that. maxRetryCount
     * (3) is the retry at which a warning is posted, and the point where update-subscribe retries
     * stop.
     */
    private static final int maxRetries = 5;
    private static final int baseDelayMs = 100;
    private static final int shortRetryDelayMs = 1000;
    private static final int longRetryDelayMs = 5000;
    private static final int maxRetryCount = 3;
    private static final String logTag = "PeerConnectionSession";
    private static final Integer maxBufferBytes = 50 * 1024;
    private List<VideoDescription> subscribeOptions;
    /**
     * Delay for the next scheduled reconnect. Starting from 100 ms it doubles after each use: 100,
     * 200, 400, 800, 1600, 3200, and then 5000 once it is capped. onConnected resets it to 100.
     */
    private int reconnectDelayMs = baseDelayMs;
    /**
     * Held weakly so the session does not keep the context alive. Permission checks fail when the
     * reference is unset or has been collected.
     */
    private WeakReference<Context> contextRef = null;
    private Map<String, Object> customData;
    private PeerConnectionObserverWrapper peerObserverWrapper;

    /**
     * Each session gets its own UUID as sessionId for reports. Quality starts with audio and video
     * both on, so a subscriber's start proceeds unless a mute or quality change turns both off.
     */
    PeerConnectionSession(PeerConnectionFactory factory, String uid, String roomId, String key) {
        peerConnectionFactory = factory;
        this.appKey = key;
        sessionId = UUID.randomUUID().toString();
        userId = uid;
        this.roomId = roomId;
        audioSink = new AudioSinkProvider(this);
        quality = new SubConfigInfo();
        quality.audio = true;
        quality.video = true;
        statsCollector = new StreamStatsManager();
    }

    public StreamStatsManager getStatsCollector() {
        return statsCollector;
    }

    public String getUserId() {
        return userId;
    }

    public void setListener(StatsListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Ignored unless a config and both sizes are non-zero. Note that the parameters arrive as
     * height and then width. This only takes effect when the local media is opened later.
     */
    public void setVideoConfig(CaptureParams videoConfig, int height, int width) {
        if (videoConfig == null || width == 0 || height == 0) {
            return;
        }
        customCaptureSet = true;
        this.videoConfig = videoConfig;
        videoHeight = height;
        videoWidth = width;
    }

    /**
     * Records the media flags and marks the session as the publisher, both for stats and for the
     * audio sink. No connection is built until start() is called.
     */
    public void startPublish(boolean videoEnable, boolean audioEnable, boolean dataEnable) {
        videoEnabled = videoEnable;
        audioEnabled = audioEnable;
        dataEnabled = dataEnable;
        publisher = true;
        statsCollector.setDirection("up");
        audioSink.setPublisher(true);
    }

    /**
     * The volume poller is posted only when startStatsReporting begins a new loop. Calling this
     * after that point has no effect until the loop restarts following a close.
     */
    public void enableVolumeIndicator(int interval) {
        volumeIndicatorEnabled = true;
        volumeIntervalMs = interval;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean isScreenShare() {
        return screenShare;
    }

    public void setScreenShare(boolean isScreen) {
        screenShare = isScreen;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * Returns early when already ready, so repeated calls are harmless. A subscriber that wants
     * neither audio nor video builds nothing. For a publisher, the local media is opened once and
     * its tracks are added before the offer is created. sessionReady is set after createOffer and
     * before the stats loop starts, because that loop only reschedules itself while the session is
     * ready.
     */
    public void start() {
        Logger.info(logTag, "start peerconnection session. stream:" + streamId + ", uid:" + userId);
        started = true;
        if (sessionReady) {
            return;
        }

        // A connection left over from an earlier start is closed first. The close also sends the
        // matching unpublish or unsubscribe.
        if (peerConnection != null) {
            closePeerConnection();
        }

        if (!publisher && !quality.audio && !quality.video) {
            return;
        }

        peerConnection = createPeerConnection();
        // The creation time is stamped even when creation then fails.
        createTime = System.currentTimeMillis();
        if (peerConnection == null) {
            Logger.info(logTag, "createPeerConnection result is null ");
            return;
        }

        if (publisher) {
            if (localStream == null) {
                openLocalMedia();
            }

            List<String> mediaStreamLabels = Arrays.asList(localStream.getId());
            // The audio track is added plainly. The video track carries one encoding per
            // configured video description, which gives simulcast layers.
            peerConnection.addTrack(localStream.audioTracks.get(0), mediaStreamLabels);
            TrackInitParameters trackInitParameters = buildTrackParameters();
            peerConnection.addTrack(localStream.videoTracks.get(0), trackInitParameters, mediaStreamLabels);
            // A publisher does not play received audio. A subscriber turns playout on in
            // onAddStream.
            peerConnection.setAudioPlayout(false);

            // The sink is used to detect the first audio. onFirstAudio removes it again.
            if (publisher && localStream.audioTracks.size() > 0) {
                // only the first live track gets the sink
                for (AudioTrack track : localStream.audioTracks) {
                    if (MediaStreamTrack.State.LIVE == track.state()) {
                        track.addSink(audioSink);
                        break;
                    }
                }
            }
        }

        // Offer creation finishes asynchronously through posted callbacks, so those run after
        // sessionReady is already true.
        createOffer();
        sessionReady = true;
        startStatsReporting();
    }

    /**
     * Builds one encoding per configured video description, or none when no descriptions are
     * configured. maxKbps is scaled by 1024, so 800 becomes 819200 bps. Any scale mode other than
     * the three listed maps to AUTO.
     */
    private TrackInitParameters buildTrackParameters() {
        TrackInitParameters trackInitParameters = new TrackInitParameters();
        VideoDescription[] streamDescriptions = VideoStreamConfig.getInstance().getVideoStreamDescriptions();
        if (streamDescriptions == null) {
            streamDescriptions = new VideoDescription[0];
        }
        for (VideoDescription stream : streamDescriptions) {
            TrackInitParameters.Encoding encoding = new TrackInitParameters.Encoding();
            encoding.width = stream.size.first;
            encoding.height = stream.size.second;
            encoding.maxFramerate = stream.frameRate;
            encoding.maxBitrateBps = stream.maxKbps * 1024;
            switch (stream.scaleMode) {
                case Stretch:
                    encoding.scaleMode = TrackInitParameters.ScaleMode.STRETCH;
                    break;
                case FitWithFilling:
                    encoding.scaleMode = TrackInitParameters.ScaleMode.FIT_WITH_FILLING;
                    break;
                case FitWithCropping:
                    encoding.scaleMode = TrackInitParameters.ScaleMode.FIT_WITH_CROPPING;
                    break;
                default:
                    encoding.scaleMode = TrackInitParameters.ScaleMode.AUTO;
            }
            trackInitParameters.encodings.add(encoding);
        }
        return trackInitParameters;
    }

    /**
     * Uses the current delay and then doubles it for the next failure, capped at 5000 ms. For
     * example, a third failure in a row waits 400 ms, and the one after that is set up for 800 ms.
     */
    public void scheduleReconnect() {
        clientStatus = ClientStatus.ClientStatusStreamFailed;
        TaskScheduler.postDelayed(() -> restart(), reconnectDelayMs, TimeUnit.MILLISECONDS);
        reconnectDelayMs *= 2;
        if (reconnectDelayMs > longRetryDelayMs) {
            reconnectDelayMs = longRetryDelayMs;
        }
    }

    public void restart() {
        Logger.info(logTag, "restart peerconnection session. stream:" + streamId + ", uid:" + userId);
        reconnect();
    }

    /**
     * Closes and reopens the connection under a new reconnectId. The elapsed time from
     * reconnectTime is reported when onConnected next runs.
     */
    public void reconnect() {
        reconnectId = UUID.randomUUID().toString();
        RtcStatsReporter.reportReconnect(8541002, "peerconnection reconnecting", sessionId, reconnectId, "peerconnection", streamId, userId);
        reconnectTime = System.currentTimeMillis();
        // This has to be read before stop(), because closePeerConnection clears sessionReady.
        // Reading it afterwards would make the restart depend only on autoSubscribe.
        boolean restartAfterStop = sessionReady || autoSubscribe;
        stop();
        if (restartAfterStop) {
            start();
        }
    }

    /**
     * Returns true when any interface that is up and has addresses is named tun0 or ppp0. Any
     * error while enumerating counts as no VPN. The result only goes into the ICE state report.
     */
    private boolean hasVpnInterface() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface intf : Collections.list(interfaces)) {
                if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                    continue;
                }
                if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                    return true; // The VPN is up
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The real observer. It is reached only through PeerConnectionObserverWrapper, which posts
     * each call to TaskScheduler and drops calls after closePeerConnection detaches it.
     */
    private PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // The VPN check and the previous state are captured before iceState is overwritten, so
            // the posted report carries both the old and the new state.
            boolean vpn = hasVpnInterface();
            String lastState = iceState;
            TaskScheduler.post(() -> {
                RtcStatsReporter.reportIceState(0, lastState, sessionId, iceConnectionState.toString(), streamId, userId, publisher ? "up" : "down", 0, vpn);
            });
            iceState = iceConnectionState.toString();
            TaskScheduler.post(() -> {
                statsCollector.setIceState(iceConnectionState);
            });
            // Both CONNECTED and COMPLETED call onConnected. That method returns early once
            // connected is set, so the second call only resets the reconnect delay. FAILED leads
            // to a scheduled reconnect.
            switch (iceConnectionState) {
                case NEW:
                    Logger.info(logTag, userId + " ice state: new");
                    break;
                case CLOSED:
                    Logger.info(logTag, userId + " ice state: closed");
                    break;
                case CHECKING:
                    Logger.info(logTag, userId + " ice state: checking");
                    break;
                case COMPLETED:
                    Logger.info(logTag, userId + " ice state: completed");
                    onConnected();
                    break;
                case FAILED:
                    Logger.info(logTag, userId + " ice state: failed");
                    onIceFailed();
                    break;
                case CONNECTED:
                    Logger.info(logTag, userId + " ice state: connected");
                    onConnected();
                    break;
                case DISCONNECTED:
                    Logger.info(logTag, userId + " ice state: disconnected");
                    break;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        // Nothing is sent until gathering is COMPLETE, so the SDP in the request holds every
        // candidate. onIceCandidate does nothing with candidates one at a time. The gathered
        // description then drives either the publish request or the initial subscribe.
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            TaskScheduler.post(() -> {
                Logger.info(logTag, "onIceGatheringChange:" + iceGatheringState);
                if (PeerConnection.IceGatheringState.COMPLETE == iceGatheringState) {
                    localSdp = peerConnection.getLocalDescription();
                    if (localSdp == null) {
                        return;
                    }
                    if (publisher) {
                        publish();
                    } else {
                        updateSubscribeStream(SubscribeAction.StartSubscribe);
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        // Used only by subscribers. The remote stream is stored in localStream, its first video
        // track feeds videoSink, playout is enabled, and the first live audio track gets the audio
        // sink that detects the first audio.
        @Override
        public void onAddStream(MediaStream mediaStream) {
            TaskScheduler.post(() -> {
                Logger.info(logTag, "webrtc onAddStream " + streamId);
                if (publisher) {
                    return;
                }

                localStream = mediaStream;
                if (localStream.videoTracks.size() > 0) {
                    videoTrack = localStream.videoTracks.get(0);
                    videoTrack.addSink(videoSink);
                }
                if (peerConnection != null) {
                    peerConnection.setAudioPlayout(true);
                }

                if (localStream.audioTracks.size() > 0) {
                    for (AudioTrack track : localStream.audioTracks) {
                        if (MediaStreamTrack.State.LIVE == track.state()) {
                            track.addSink(audioSink);
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    };

    /**
     * Holds the string form of the last ICE state, or "unknown" before any change. isIceFailed
     * reads it.
     */
    private String iceState = "unknown";

    /**
     * Resets the backoff on every connected or completed event, but the rest runs once per
     * connection. It sends a subscription update unless one was already confirmed, or when one was
     * deferred while disconnected. It then reports publish or subscribe latency and ICE latency
     * measured from setting the remote SDP. Because reconnectTime is only ever set and never
     * cleared, every connection after the first reconnect also reports as reconnected.
     */
    private void onConnected() {
        TaskScheduler.post(() -> {
            reconnectDelayMs = baseDelayMs;
            if (connected) {
                return;
            }
            connected = true;
            clientStatus = ClientStatus.ClientStatusConnected;
            if (!subscribeSucceeded || needResubscribe) {
                updateSubscribeStream(SubscribeAction.UpdateMediaSubscribe);
                needResubscribe = false;
            }

            if (publisher) {
                RtcStatsReporter.reportPublish(0, null, sessionId, streamId, userId, "up", System.currentTimeMillis() - publishTime);
            } else {
                RtcStatsReporter.reportSubscribe(0, null, sessionId, streamId, userId, "down", System.currentTimeMillis() - subscribeTime);
            }
            RtcStatsReporter.reportIceEvent(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - remoteSdpTime);

            if (reconnectTime > 0) {
                RtcStatsReporter.reportReconnected(0, "peerconnection connected", sessionId, reconnectId, "peerconnection", streamId, userId, System.currentTimeMillis() - reconnectTime, true);
            }
        });
    }

    /**
     * Receives results of setRemoteDescription through answerObserver and only reports success or
     * failure, with elapsed time measured from remoteSdpTime.
     */
    private SdpObserver remoteSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {
            try {
                Logger.info(logTag, "set remote sdp success uid:" + userId);
                TaskScheduler.post(() -> {
                    RtcStatsReporter.reportSetDescription(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - remoteSdpTime, false);
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mRemoteSdpObserver onSetSuccess, error: " + e.toString());
            }
        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {
            try {
                Logger.warn(logTag, "set remote sdp failure. uid:" + userId + ", error:" + s);
                TaskScheduler.post(() -> {
                    RtcStatsReporter.reportSetDescription(8469999, s, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - remoteSdpTime, false);
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mRemoteSdpObserver onSetFailure, error: " + e.toString());
            }
        }
    };

    /**
     * Receives the createOffer and setLocalDescription results through offerObserver. A created
     * offer is set as the local description using that same wrapper, so the set result returns
     * here. Setting it starts ICE gathering, which leads on to onIceGatheringChange.
     */
    private SdpObserver localSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            try {
                TaskScheduler.post(() -> {
                    Logger.info(logTag, String.format("sdp create success. stream:%s user:%s is publish:%b", streamId, userId, publisher));
                    RtcStatsReporter.reportCreateOffer(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - publishRequestTime);
                    localSdpTime = System.currentTimeMillis();
                    if (peerConnection != null) {
                        peerConnection.setLocalDescription(offerObserver, sessionDescription);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mLocalSdpObserver onCreateSuccess, error: " + e.toString());
            }
        }

        @Override
        public void onSetSuccess() {
            try {
                Logger.info(logTag, "set local sdp success uid:" + userId);
                TaskScheduler.post(() -> {
                    RtcStatsReporter.reportSetDescription(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - localSdpTime, true);
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mLocalSdpObserver onSetSuccess, error: " + e.toString());
            }
        }

        @Override
        public void onCreateFailure(String s) {
            try {
                Logger.warn(logTag, "create sdp offer failed. user:" + userId + ", reason:" + s);
                TaskScheduler.post(() -> {
                    RtcStatsReporter.reportCreateOffer(8449999, s, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - publishRequestTime);
                });
                // A failed offer also raises an error event for the app, besides the report.
                EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_UNDEFINED, -1010, userId, "invalid sdp"));
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mLocalSdpObserver onCreateFailure, error: " + e.toString());
            }
        }

        @Override
        public void onSetFailure(String s) {
            try {
                Logger.warn(logTag, "set local sdp failure. uid:" + userId + " sdp, reason:" + s);
                TaskScheduler.post(() -> {
                    RtcStatsReporter.reportSetDescription(8469999, s, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - localSdpTime, true);
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call mLocalSdpObserver onSetFailure, error: " + e.toString());
            }
        }
    };

    /**
     * Reschedules itself first, so polling keeps running at volumeIntervalMs even when this round
     * is skipped. For each track stat with an audioLevel, the level is scaled to 0–255: 0.5 gives
     * 127, because the cast truncates 127.5. A mute forces 0. remoteSource decides whether the
     * event names the stream's user or the local user.
     */
    private Runnable volumeReporter = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.postDelayed(volumeReporter, volumeIntervalMs, TimeUnit.MILLISECONDS);

            if (false == sessionReady || peerConnection == null
                    || localStream == null
                    || streamId == null) {
                return;
            }

            peerConnection.getStats((rep) -> {
                try {
                    TaskScheduler.post(() -> {
                        if (rep == null) {
                            return;
                        }
                        Map<String, RTCStats> stats = rep.getStatsMap();
                        if (stats == null) {
                            return;
                        }
                        for (Map.Entry<String, RTCStats> entry : stats.entrySet()) {
                            if (!entry.getKey().contains("RTCMediaStreamTrack")) {
                                continue;
                            }
                            RTCStats rtc = entry.getValue();
                            if (rtc == null || !"track".equals(rtc.getType()) || rtc.getMembers() == null) {
                                continue;
                            }
                            Double audioLevel = (Double) rtc.getMembers().get("audioLevel");
                            if (audioLevel == null) {
                                continue;
                            }
                            Logger.info(logTag, "RTCStats:" + rtc);
                            int volume = (int) (audioLevel * 255);
                            if (audioMuted) {
                                volume = 0;
                            }
                            boolean remote = (Boolean) rtc.getMembers().get("remoteSource");
                            EventDispatcher.post(new AudioVolumeReportEvent(remote ? userId : LocalUserInfo.getUserId(), volume));
                        }
                    });
                } catch (Exception e) {
                    Logger.error(logTag, "Catch exception when JNI call mAudioVolumeCollector callback, error: " + e.toString());
                }

            });
        }
    };

    /**
     * The flag makes sure only one stats loop and one volume poller are started. Repeated start()
     * calls do not stack them.
     */
    private void startStatsReporting() {
        if (false == statsScheduled) {
            statsScheduled = true;
            reportStatsLoop();

            if (volumeIndicatorEnabled) {
                Logger.info(logTag, "EnableVolumeIndicator");
                TaskScheduler.post(volumeReporter);
            }
        }
    }

    /**
     * Seeds lastStatsTime on the first round, then requests stats while ready. Each report is
     * stored in the sampler and the stream stats, and it goes to the listener only when Connected.
     * The loop reposts itself every two seconds while ready. Otherwise it clears statsScheduled so
     * the next start can begin a fresh loop.
     */
    private void reportStatsLoop() {
        if (0 == lastStatsTime) {
            lastStatsTime = System.currentTimeMillis();
        }

        if (sessionReady && peerConnection != null) {
            peerConnection.getStats((rep) -> {
                try {
                    TaskScheduler.post(() -> {
                        if (rep == null) {
                            return;
                        }
                        saveStatsReport(rep);
                        reportBitrateStats(rep);
                        if (listener != null && clientStatus == ClientStatus.ClientStatusConnected) {
                            listener.onStatsReport(rep, userId, streamId);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(logTag, "Catch exception when JNI call reportStats callback, error: " + e.toString());
                }
            });
        }

        if (sessionReady) {
            TaskScheduler.postDelayed(this::reportStatsLoop, 2, TimeUnit.SECONDS);
        } else {
            statsScheduled = false;
        }
    }

    /**
     * Feeds the raw stats map to the sampler, tagged with direction, user, stream and this
     * session's UUID.
     */
    private void saveStatsReport(RTCStatsReport report) {
        statsCollector.getSampler().setUpstream(publisher).setUserId(userId).setStreamId(streamId).setPcSessionId(sessionId).collect(report.getStatsMap());
    }

    /**
     * Returns the time since the previous call and advances the mark. For example, a mark of 10000
     * and a current time of 12005 give 2005. The first call after a close measures from the moment
     * the loop seeded the mark.
     */
    private long elapsedSinceLastStats() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastStatsTime;
        lastStatsTime = now;
        return elapsed;
    }

    /**
     * Passes the report to the stream stats together with this session's settings. The frame rate
     * is 0 when no capture config was set, and fecType is -1 until an answer names a FEC scheme.
     */
    private void reportBitrateStats(RTCStatsReport report) {
        long elapsed = elapsedSinceLastStats();
        statsCollector.getStreamStats().setLocal(publisher).setStreamUserId(userId).setStreamId(streamId).setPcSessionId(sessionId).setFrameRate(videoConfig == null ? 0 : videoConfig.getFrameRate()).setScreen(isScreenShare()).setBdfec(fecType).setPliRelay(pliRelay).setStatsInterval(elapsed).onStatsReport(report);
    }

    /**
     * Logs every stats entry's type and its members rendered as JSON, between banner lines.
     */
    private void dumpStats(RTCStatsReport report) {
        Logger.info(logTag, String.format("******************* WEBRTC STATS uid:%s stream:%s*****************", userId, streamId));
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            RTCStats stats = entry.getValue();
            Logger.info(logTag, String.format("type:%s data:%s", stats.getType(), ReflectionDumper.toJson(stats.getMembers())));
        }
        Logger.info(logTag, "*******************************************************************");
    }

    /**
     * Only messages of type "answer" are handled. A message with no type throws JSONException,
     * which is logged rather than passed on.
     */
    public void onSignalingMessage(JSONObject message) {
        try {
            String type = message.getString("type");
            if ("answer".equals(type)) {
                handleAnswer(message);
            } else {
                Logger.info(logTag, "message type:" + message.opt("type") + " is ignore");
            }
        } catch (JSONException e) {
            Logger.exception(logTag, "handle bad signaling message", e);
        }
    }

    /**
     * Reports answer latency both from the last request and from offer creation, even when the
     * answer is then dropped. An answer whose eventSessionId differs from the one sent with the
     * latest publish or subscribe request is ignored. If either id is missing, the answer is
     * accepted.
     */
    private void handleAnswer(JSONObject message) throws JSONException {

        Logger.info(logTag, String.format("receive answer. stream:%s user:%s message:%s", streamId, userId, message.toString()));
        RtcStatsReporter.reportRecvAnswer(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - requestTime, publisher);
        RtcStatsReporter.reportOfferAndAnswer(0, null, sessionId, streamId, userId, publisher ? "up" : "down", System.currentTimeMillis() - publishRequestTime, publisher);
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp"));
        String messageSid = message.optString("eventSessionId", null);
        if (messageSid != null && eventSessionId != null && !messageSid.equals(eventSessionId)) {
            Logger.info(logTag, "event session id:" + messageSid + " not equals to local: " + eventSessionId);
            return;
        }

        clientStatus = ClientStatus.ClientStatusConnecting;

        // ulpfec maps to 0 and rsfec to 1. When neither marker appears, the previous fecType is
        // kept.
        if (answer.description.contains("bdfec-type:ulpfec")) {
            fecType = modeNone;
        } else if (answer.description.contains("bdfec-type:rsfec")) {
            fecType = modeOne;
        }

        pliRelay = answer.description.contains("a=pli-relay");
        // A new wrapper per answer lets closePeerConnection detach it, so late results from a
        // disposed connection are dropped.
        if (peerConnection != null) {
            remoteSdpTime = System.currentTimeMillis();
            answerObserver = new SdpObserverWrapper();
            answerObserver.setObserver(remoteSdpObserver);
            peerConnection.setRemoteDescription(answerObserver, answer);
        } else {
            Logger.info(logTag, String.format("receive answer but peerconnection is NULL. stream:%s user:%s ", streamId, userId));
        }
    }

    /**
     * Takes the stream identity and media flags from a state-change event. Video stays on only if
     * both the caller and the event allow it. The audio sink is told the new user id for its
     * reports.
     */
    public void applyStreamInfo(OnStreamStateChangedEvent changeEvent, boolean videoEnabled) {
        streamId = changeEvent.streamId;
        userId = changeEvent.clientId;
        this.videoEnabled = videoEnabled && changeEvent.video;
        this.dataEnabled = changeEvent.data;
        this.audioEnabled = changeEvent.audio;
        this.screenShare = changeEvent.screen;
        audioSink.setUserId(userId);
    }

    /**
     * Same as applyStreamInfo, but fed from a room-state stream entry.
     */
    public void applyStreamInfoDetail(OnRoomStateChangedEvent.StreamInfo streamInfo, boolean videoEnabled) {
        streamId = streamInfo.streamId;
        userId = streamInfo.clientId;
        this.videoEnabled = videoEnabled && streamInfo.video;
        this.dataEnabled = streamInfo.data;
        this.audioEnabled = streamInfo.audio;
        this.screenShare = streamInfo.screen;
        audioSink.setUserId(userId);
    }

    /**
     * Only the list size is used, as the upper bound when clamping the requested spatial layer.
     */
    public void setSubscribeOptions(List<VideoDescription> subscribeOptions) {
        this.subscribeOptions = subscribeOptions;
    }

    public void stop() {
        Logger.info(logTag, String.format("stop peer connection stream:%s user:%s isPublisher:%s", streamId, userId, String.valueOf(publisher)));
        closePeerConnection();
    }

    /**
     * Signaling goes first, because unpublish and unsubscribe read streamId and eventSessionId,
     * and the id is cleared right after. Inner observers are detached after dispose so callbacks
     * already posted find no target. localStream is not cleared, so a publisher's restart reuses
     * its capture tracks. Every flag that start and onConnected depend on is reset.
     */
    private void closePeerConnection() {
        if (publisher) {
            unpublish();
        } else {
            updateSubscribeStream(SubscribeAction.StopSubscribe);
        }

        clearEventSessionId();
        if (peerConnection != null) {
            if (localStream != null && publisher) {
                peerConnection.removeStream(localStream);
            }
            peerConnection.dispose();
            if (peerObserverWrapper != null) {
                peerObserverWrapper.clearObserver();
            }
            if (answerObserver != null) {
                answerObserver.clearObserver();
            }
            if (offerObserver != null) {
                offerObserver.clearObserver();
            }
            peerConnection = null;
        }

        connected = false;
        subscribeSucceeded = false;
        lastStatsTime = 0;
        clientStatus = ClientStatus.ClientStatusReady;
        sessionReady = false;
        if (listener != null) {
            listener.onSessionClosed(userId, streamId);
        }
        Logger.info(logTag, "close peer connection ");
    }

    /**
     * audioMuted is always recorded, and it feeds the next publish request and the volume report.
     * For a publisher, the live local audio tracks are switched off or on. For a subscriber, the
     * wanted audio flag changes and, once started, the subscription is updated. Nothing more
     * happens when audio is disabled for this stream.
     */
    public void muteRemoteAudio(boolean mute) {
        audioMuted = mute;
        if (!audioEnabled) {
            return;
        }

        if (publisher) {
            if (peerConnection == null || localStream == null) {
                return;
            }

            if (localStream.audioTracks.size() > 0) {
                for (AudioTrack track : localStream.audioTracks) {
                    if (MediaStreamTrack.State.LIVE == track.state()) {
                        track.setEnabled(!mute);
                    }
                }
            }
        } else {
            if (quality.audio != !mute) {
                quality.audio = !mute;
            }

            if (started) {
                updateSubscribeStream(SubscribeAction.UpdateMediaSubscribe);
            }
        }
    }

    /**
     * For a publisher only videoMuted is recorded, and it reaches the server in the next publish
     * request's videostream attribute. For a subscriber, the wanted video flag changes and the
     * subscription is updated once started.
     */
    public void muteRemoteVideo(boolean mute) {
        videoMuted = mute;
        if (!videoEnabled) {
            return;
        }

        if (!publisher) {
            if (quality.video != !mute) {
                quality.video = !mute;
            }

            if (started) {
                updateSubscribeStream(SubscribeAction.UpdateMediaSubscribe);
            }
        }
    }

    /**
     * The reconnect is posted rather than run directly, so it does not run inside the ICE
     * callback.
     */
    private void onIceFailed() {
        Logger.warn(logTag, String.format("stream:%s userId:%s ice failed. try reconnect once more.", streamId, userId));
        TaskScheduler.post(this::scheduleReconnect);
    }

    /**
     * Builds the publish request from the current mute, enable and screen flags, the configured
     * video layers and the gathered local SDP. A streamId already known from an earlier success is
     * sent again. A fresh eventSessionId ties the coming answer to this request, and a JSON error
     * abandons the publish.
     */
    private void publish() {
        JSONObject request = new JSONObject();
        JSONObject attributes = new JSONObject();
        JSONObject sdpInfo = new JSONObject();
        eventSessionId = UUID.randomUUID().toString();
        try {
            attributes.put("audiostream", !audioMuted);
            attributes.put("videostream", !videoMuted);
            attributes.put("localaudio", localAudioEnabled);
            attributes.put("localvideo", localVideoEnabled);
            attributes.put("enablevideo", videoEnabled);
            attributes.put("enableaudio", audioEnabled);

            VideoDescription[] descriptions = VideoStreamConfig.getInstance().getVideoStreamDescriptions();
            if (descriptions == null) {
                descriptions = new VideoDescription[0];
            }
            JSONArray videoDescriptions = new JSONArray();
            for (VideoDescription description : descriptions) {
                JSONObject item = new JSONObject();
                item.put("width", description.size.first);
                item.put("height", description.size.second);
                item.put("framerate", description.frameRate);
                item.put("maxkbps", description.maxKbps);
                videoDescriptions.put(item);
            }
            attributes.put("videoDescriptions", videoDescriptions);
            request.put("attributes", attributes);
            request.put("state", "relay");
            request.put("data", dataEnabled);
            request.put("audio", audioEnabled);
            request.put("video", videoEnabled);
            request.put("screen", screenShare);
            request.put("eventSessionId", eventSessionId);
            if (customData != null) {
                request.put("customData", new JSONObject(customData));
            }
            if (localSdp != null) {
                sdpInfo.put("sdp", localSdp.description);
                sdpInfo.put("type", "offer");
                request.put("sdpInfo", sdpInfo);
                Logger.info(logTag, "publish request put sdp info");
            } else {
                Logger.warn(logTag, "publish request put sdp info is null");
            }
            if (streamId != null) {
                request.put("streamId", streamId);
            }
        } catch (JSONException e) {
            Logger.exception(logTag, "failed to build " + logTag + " json object", e);
            return;
        }

        publishTime = System.currentTimeMillis();
        requestTime = publishTime;
        sendPublishRequest(request, modeNone);
    }

    /**
     * On 200 the stream id from the reply replaces streamId, and without one the publish counts as
     * failed. 4xx codes are not retried, and 403 raises a permission error. 5xx codes resend the
     * same request, with the same eventSessionId, after getRetryDelay. For example, the first
     * failure waits 1000 ms, the warning is posted when the count reaches 3, and from the sixth
     * retry on the wait is 5000 ms.
     */
    private void sendPublishRequest(JSONObject request, int retry) {
        clientStatus = ClientStatus.ClientStatusInitialized;
        Logger.info(logTag, String.format("publish stream:%s uid:%s retry:%d request:%s", streamId, userId, retry, request.toString()));

        EventDispatcher.post(SignalingMessage.newBuilder().setSignaling("publish").setStreamUser(userId).setSession(appKey).setRoomId(sessionId).setMessage(request).setAck((command, response) -> {
            TaskScheduler.post(() -> {
                Logger.info(logTag, String.format("publish response stream:%s uid:%s args:%s", streamId, userId, response));
                int code = response.optInt("code");
                String msg = response.optString("message", null);
                if (code == 200) {

                    streamId = response.optString("streamId", null);
                    if (streamId == null) {
                        Logger.warn(logTag, "unable to find stream id in publish response:" + response.toString());
                        RtcStatsReporter.reportPublish(8261001, "pub ack response streamId is null. Response : " + response.toString(), sessionId, streamId, userId, "up", System.currentTimeMillis() - publishTime);
                        return;
                    }
                    Logger.info(logTag, String.format("publish success. create offer. uid:%s, streamId:%s", userId, streamId));

                    PublishEvent publishEvent = new PublishEvent();
                    publishEvent.action = "publish_succeed";
                    publishEvent.streamId = streamId;
                    EventDispatcher.post(publishEvent);
                } else if (code >= 400 && code < 500) {
                    Logger.warn(logTag, String.format("failed to publish stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    if (code == 403) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_PERMISSION, -1002, userId, "no publish permisson"));
                    }
                } else if (code >= 500 && code < 600) {
                    Logger.warn(logTag, String.format("failed to publish stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    int newRetry = retry + 1;
                    if (newRetry == maxRetryCount) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.WARNING_UNDEFINED, -2002, userId, "publish stream failed"));
                    }
                    int delay = getRetryDelay(newRetry);
                    TaskScheduler.postDelayed(() -> sendPublishRequest(request, newRetry), delay, TimeUnit.MILLISECONDS);
                } else {
                    Logger.warn(logTag, String.format("failed to publish stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                }
            });
        }).build());

    }

    /**
     * For example, retry 5 gives 1000 and retry 6 gives 5000.
     */
    private int getRetryDelay(int retry) {
        int delay = shortRetryDelayMs;
        if (retry > maxRetries) {
            delay = longRetryDelayMs;
        }
        return delay;
    }

    /**
     * Tells the server to drop the stream under the current eventSessionId. The reply is only
     * logged.
     */
    private void unpublish() {
        JSONObject request = new JSONObject();
        try {
            request.put("streamId", streamId);
            request.put("eventSessionId", eventSessionId);
        } catch (JSONException e) {
            Logger.exception(logTag, "failed to build " + logTag + " json object", e);
            return;
        }

        Logger.info(logTag, "send unpublish message ");
        EventDispatcher.post(SignalingMessage.newBuilder().setSignaling("unpublish").setMessage(request).setStreamId(streamId).setStreamUser(userId).setSession(appKey).setAck((command, response) -> TaskScheduler.post(() -> {
            Logger.info(logTag, response == null ? null : response.toString());
        })).build());
    }

    /**
     * Always offers to receive audio, and offers to receive video only when video is enabled. A
     * publisher with configured descriptions also asks for as many simulcast layers as there are
     * descriptions. publishRequestTime set here is the base for the create-offer and offer/answer
     * latency reports.
     */
    private void createOffer() {
        Logger.info(logTag, String.format("uid:%s streamId:%s start create offer", userId, streamId));
        clientStatus = ClientStatus.ClientStatusInitializing;

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(videoEnabled)));
        if (VideoStreamConfig.getInstance().getVideoStreamDescriptions() != null && publisher) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNumSimulcastLayers", String.valueOf(VideoStreamConfig.getInstance().getVideoStreamDescriptions().length)));
        }

        publishRequestTime = System.currentTimeMillis();
        offerObserver = new SdpObserverWrapper();
        offerObserver.setObserver(localSdpObserver);
        peerConnection.createOffer(offerObserver, constraints);
        audioSink.setStartTime(System.currentTimeMillis()); // set when creating offer
    }

    /**
     * Runs as a posted task. A changed quality is copied and its spatial layer is clamped: -2
     * becomes 0, and with three subscribe options 5 becomes 2. Without options only the lower
     * bound applies. A session that is not ready is started, and a connected one has its
     * subscription updated only when something changed.
     */
    public void updateSubscribeQuality(SubConfigInfo newQuality) {
        TaskScheduler.post(() -> {
            boolean qualityChanged = false;
            if (newQuality != null) {
                if (!newQuality.equals(quality)) {
                    qualityChanged = true;
                    quality = new SubConfigInfo(newQuality);
                    if (quality.spatialLayer < 0) {
                        quality.spatialLayer = 0;
                    } else if (subscribeOptions != null && quality.spatialLayer >= subscribeOptions.size()) {
                        quality.spatialLayer = subscribeOptions.size() - 1;
                    }
                    subscribeSucceeded = false;
                }
            }

            if (!sessionReady) {
                start();
            } else if (connected && qualityChanged) {
                updateSubscribeStream(SubscribeAction.UpdateMediaSubscribe);
            }
        });
    }

    /**
     * Takes a snapshot of the quality before building the request so the reply can be checked
     * against the quality actually requested. The temporal layer is always sent as 0, and a fresh
     * eventSessionId marks this request.
     */
    private void subscribe() {
        JSONObject request = new JSONObject();
        JSONObject sdp = new JSONObject();
        JSONObject config = new JSONObject();
        eventSessionId = UUID.randomUUID().toString();
        SubConfigInfo ackQuality = new SubConfigInfo(quality);
        try {
            request.put("data", dataEnabled);
            request.put("audio", audioEnabled);
            request.put("video", videoEnabled);
            request.put("streamId", streamId);
            request.put("eventSessionId", eventSessionId);

            if (localSdp != null) {
                sdp.put("sdp", localSdp.description);
                sdp.put("type", "offer");
                request.put("sdpInfo", sdp);
            }

            JSONObject mediaType = new JSONObject();
            mediaType.put("video", ackQuality.video);
            mediaType.put("audio", ackQuality.audio);
            config.put("enableMediaType", mediaType);

            JSONObject layer = new JSONObject();
            layer.put("spatialLayer", ackQuality.spatialLayer);
            layer.put("temporalLayer", 0);
            config.put("qualityLayer", layer);

            request.put("config", config);
        } catch (JSONException e) {
            Logger.exception(logTag, "failed to build " + logTag + " json object", e);
            return;
        }

        subscribeTime = System.currentTimeMillis();
        requestTime = subscribeTime;
        sendSubscribeRequest(request, modeNone, ackQuality);
    }

    /**
     * Dropped when the session is no longer ready, which also ends any pending 5xx retries after a
     * close. With autoSubscribe on, a 200 does not set subscribeSucceeded, so onConnected follows
     * up with a config update. With autoSubscribe off, it is set only if the quality has not
     * changed since the request was built. Error codes are handled as in sendPublishRequest.
     */
    private void sendSubscribeRequest(JSONObject request, int retry, SubConfigInfo subQuality) {
        clientStatus = ClientStatus.ClientStatusInitialized;
        Logger.info(logTag, String.format("subscribe stream:%s uid:%s retry:%d request:%s", streamId, userId, retry, request.toString()));
        if (!sessionReady) {
            Logger.info(logTag, String.format("subscribe stream:%s uid:%s while peerconnection not start", streamId, userId));
            return;
        }

        if (!autoSubscribe) {
            TaskScheduler.runAsync(() -> {
                RtcStatsReporter.reportSignaling(0, quality.toString(), "call-enableMediaType", "offer", streamId, userId, 0);

            });
        }

        EventDispatcher.post(SignalingMessage.newBuilder().setSignaling("subscribe").setMessage(request).setStreamId(streamId).setStreamUser(userId).setSession(appKey).setRoomId(sessionId).setAck((command, response) -> {
            TaskScheduler.post(() -> {

                int code = response.optInt("code");
                String msg = response.optString("message");

                if (!autoSubscribe) {
                    long now = System.currentTimeMillis();
                    TaskScheduler.runAsync(() -> {
                        RtcStatsReporter.reportSignaling(0, subQuality.toString(), "enableMediaType", "offer", streamId, userId, now - subscribeTime);
                    });
                }
                if (code == 200) {
                    Logger.info(logTag, "create peerconnection for subscribe: " + response);
                    if (!autoSubscribe) {
                        EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED).setStreamId(streamId).setSession(appKey).setSubscribeState(SubscribeState.SUBSCRIBE_STATE_SUCCESS).setSubConfigInfo(subQuality).build());
                        if (subQuality.equals(quality)) {
                            subscribeSucceeded = true;
                        }
                    }
                } else if (code >= 400 && code < 500) {
                    Logger.warn(logTag, String.format("failed to subscribe stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    if (code == 403 && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_PERMISSION, -1003, userId, "no subscribe permission"));
                    }
                    if (code == 404 && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.WARNING_UNDEFINED, -2003, userId, "subsrcibe stream failed 404"));
                    }
                } else if (code >= 500 && code < 600) {
                    Logger.warn(logTag, String.format("failed to subscribe stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    int newRetry = retry + 1;
                    if (newRetry == maxRetryCount && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.WARNING_UNDEFINED, -2004, userId, "subcribe stream failed"));
                    }
                    int delay = getRetryDelay(newRetry);
                    TaskScheduler.postDelayed(() -> sendSubscribeRequest(request, newRetry, subQuality), delay, TimeUnit.MILLISECONDS);
                } else {
                    Logger.warn(logTag, String.format("failed to subscribe stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                }
            });
        }).build());
    }


    /**
     * Releases the subscription under the current eventSessionId. The reply is only logged, and
     * unsubscribeTime is recorded.
     */
    private void unsubscribe() {
        JSONObject request = new JSONObject();
        try {
            request.put("streamId", streamId);
            request.put("eventSessionId", eventSessionId);
        } catch (JSONException e) {
            Logger.exception(logTag, "failed to build " + logTag + " json object", e);
            return;
        }

        Logger.info(logTag, "send unsubscribe message ");
        unsubscribeTime = System.currentTimeMillis();
        EventDispatcher.post(SignalingMessage.newBuilder().setSignaling("unsubscribe").setMessage(request).setStreamId(streamId).setStreamUser(userId).setSession(appKey).setAck((command, response) -> TaskScheduler.post(() -> {
            Logger.info(logTag, response == null ? "" : response.toString());
        })).build());
    }

    /**
     * Deferred when ICE is not connected: onConnected sends the update once it connects. Otherwise
     * it builds the config from the current quality and starts at retry 0 with a snapshot of that
     * quality.
     */
    public void updateSubscribeConfig() {
        if (!connected) {
            needResubscribe = true;
            return;
        }

        JSONObject request = new JSONObject();
        JSONArray streamIdList = new JSONArray();
        JSONObject config = new JSONObject();
        try {
            streamIdList.put(streamId);
            request.put("streamList", streamIdList);

            JSONObject mediaType = new JSONObject();
            mediaType.put("video", quality.video);
            mediaType.put("audio", quality.audio);
            config.put("enableMediaType", mediaType);

            JSONObject layer = new JSONObject();
            layer.put("spatialLayer", quality.spatialLayer);
            layer.put("temporalLayer", 0);
            config.put("qualityLayer", layer);
            request.put("config", config);
        } catch (JSONException e) {
            Logger.exception(logTag, "failed to build " + logTag + " json object", e);
            return;
        }

        updateTime = System.currentTimeMillis();
        sendUpdateSubscribeRequest(request, 0, new SubConfigInfo(quality));
    }

    /**
     * Limited to three attempts (retry 0, 1 and 2). A 5xx is retried straight away with no delay,
     * and only while the quality still matches the snapshot. Any failure on the third attempt, 4xx
     * or 5xx, posts a FAILED_SIGNAL event. A 200 posts SUCCESS and marks success only if the
     * quality is unchanged.
     */
    private void sendUpdateSubscribeRequest(JSONObject request, int retry, SubConfigInfo subQuality) {
        if (retry >= maxRetryCount) {
            Logger.warn(logTag, String.format("updateSubscribeConfig stream:%s userId:%s exceed max retry times", streamId, userId));
            return;
        }

        Logger.info(logTag, String.format("updateSubscribeConfig stream:%s uid:%s retry:%d request:%s", streamId, userId, retry, request.toString()));
        if (!sessionReady) {
            Logger.info(logTag, String.format("updateSubscribeConfig stream:%s uid:%s while peerconnection not start", streamId, userId));
            return;
        }

        EventDispatcher.post(SignalingMessage.newBuilder().setSignaling("updateSubscribe").setMessage(request).setStreamUser(userId).setSession(appKey).setAck((command, response) -> {
            TaskScheduler.post(() -> {
                int code = response.optInt("code");
                String msg = response.optString("message");

                if (code == 200) {
                    Logger.info(logTag, "create peerconnection for updateSubscribeConfig: " + response);
                } else if (code >= 400 && code < 500) {
                    Logger.warn(logTag, String.format("failed to updateSubscribeConfig stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    if (code == 403 && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_PERMISSION, -1003, userId, "no updateSubscribeConfig permisson"));
                    }
                    if (code == 404 && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.WARNING_UNDEFINED, -2003, userId, "updateSubscribeConfig stream failed 404"));
                    }
                } else if (code >= 500 && code < 600) {
                    Logger.warn(logTag, String.format("failed to updateSubscribeConfig stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                    int newRetry = retry + 1;
                    if (newRetry == maxRetryCount && sessionReady && peerConnection != null) {
                        EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.WARNING_UNDEFINED, -2004, userId, "updateSubscribeConfig stream failed"));
                    }

                    if (subQuality.equals(quality)) {
                        TaskScheduler.post(() -> sendUpdateSubscribeRequest(request, newRetry, subQuality));
                    }
                } else {
                    Logger.warn(logTag, String.format("failed to updateSubscribeConfig stream:%s userId:%s code:%d message:%s", streamId, userId, code, msg));
                }

                if (code == 200) {
                    EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED).setStreamId(streamId).setSession(appKey).setSubscribeState(SubscribeState.SUBSCRIBE_STATE_SUCCESS).setSubConfigInfo(subQuality).build());
                    if (subQuality.equals(quality)) {
                        subscribeSucceeded = true;
                    }
                } else if (retry + 1 == maxRetryCount) {
                    EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED).setStreamId(streamId).setSession(appKey).setSubscribeState(SubscribeState.SUBSCRIBE_STATE_FAILED_SIGNAL).setSubConfigInfo(subQuality).build());
                }
            });
        }).build());
    }

    /**
     * Builds an RTC configuration with no ICE servers, so candidates come from local interfaces
     * only. Each connection gets a new observer wrapper, stored so close can detach it. Returns
     * null when there is no factory, and start() then gives up.
     */
    private PeerConnection createPeerConnection() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>());

        PeerConnection connection = null;
        if (peerConnectionFactory != null) {
            peerObserverWrapper = new PeerConnectionObserverWrapper();
            peerObserverWrapper.setObserver(peerObserver);
            connection = peerConnectionFactory.createPeerConnection(configuration, constraints, peerObserverWrapper);
        }
        return connection;
    }

    /**
     * Sends an update only while no subscription has been confirmed for the current quality.
     */
    public void ensureSubscribed() {

        if (!subscribeSucceeded) {
            updateSubscribeStream(SubscribeAction.UpdateMediaSubscribe);
        }
    }

    /**
     * True only after ICE has reported FAILED. Before the first state change iceState is
     * "unknown", so this returns false.
     */
    public boolean isIceFailed() {
        Logger.info(logTag, "ice state: " + (iceState == null ? "unknown" : iceState));
        if (iceState == null || iceState.equals(PeerConnection.IceConnectionState.FAILED.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Also decides, in reconnect, whether a session that was not ready is restarted.
     */
    public void setAutoSubscribe(boolean autosubscribe) {
        autoSubscribe = autosubscribe;
    }

    /**
     * Reports the first local or remote audio frame, unless muted, and then removes the sink from
     * the first live track, since it is needed only for this single event. localStream is the
     * capture stream for a publisher and the remote stream for a subscriber.
     */
    @Override
    public void onFirstAudio(String s, long timestamp) {
        if (audioMuted) {
            return;
        }

        if (publisher) {
            EventDispatcher.post(FirstFrameReportEvent.builder(FirstFrameReportEvent.FrameType.LOCAL_AUDIO).setUser(userId).setElapsed(timestamp).build());
        } else {
            EventDispatcher.post(FirstFrameReportEvent.builder(FirstFrameReportEvent.FrameType.REMOTE_AUDIO).setUser(userId).setElapsed(timestamp).build());
        }

        TaskScheduler.post(() -> {
            if (localStream.audioTracks.size() > 0) {
                for (AudioTrack track : localStream.audioTracks) {
                    if (MediaStreamTrack.State.LIVE == track.state()) {
                        track.removeSink(audioSink);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Ignored for subscribers. The value goes into the publish attributes and decides whether the
     * microphone permission is checked.
     */
    public void setLocalAudioEnabled(boolean enabled) {
        if (publisher) {
            localAudioEnabled = enabled;
        }
    }

    public void setLocalVideoEnabled(boolean enabled) {
        if (publisher) {
            localVideoEnabled = enabled;
        }
    }

    public void setAudioPlayout(boolean isPlay) {
        if (peerConnection != null) {
            peerConnection.setAudioPlayout(isPlay);
        }
    }

    public String getEventSessionId() {
        return eventSessionId;
    }

    /**
     * Frames pushed into this observer feed the publisher's video track. Returns null until
     * openLocalMedia has created the video source.
     */
    public CapturerObserver getCapturerObserver() {
        if (videoSource != null) {
            return videoSource.getCapturerObserver();
        }
        return null;
    }

    /**
     * Opens capture once for the publisher: a stream, a video source and track, and an audio
     * source with echo cancellation and noise suppression. The source output is adapted when a
     * custom config was set. The permission check only reports: the audio track is still created
     * either way, and it starts disabled if audio is muted.
     */
    private void openLocalMedia() {
        if (peerConnectionFactory == null) {
            Logger.info(logTag, "LocalCapturer openVideo fail : mPeerConnectionFactory is null");
            return;
        }

        if (localStream == null) {
            localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        }

        videoSource = peerConnectionFactory.createVideoSource(false);
        if (customCaptureSet) {
            videoSource.adaptOutputFormat(videoWidth, videoHeight, videoConfig.getFrameRate());
        }

        videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
        localStream.addTrack(videoTrack);

        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        checkMicrophonePermission();
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", peerConnectionFactory.createAudioSource(audioConstraints));
        localStream.addTrack(audioTrack);
        audioTrack.setEnabled(!audioMuted);
    }

    /**
     * Only subscribers keep a consumer, since only they receive remote frames through videoSink.
     */
    public void setFrameListener(VideoSinkInfo consumer) {
        if (!publisher) {
            frameConsumer = consumer;
        }
    }

    public VideoSinkInfo getFrameListener() {
        if (frameConsumer != null && !publisher) {
            return frameConsumer;
        }
        return null;
    }

    /**
     * Attached to the remote video track in onAddStream. Each frame stamps the last-frame time
     * used by stream stats and is handed to the consumer's capturer observer when one is set.
     */
    private VideoSink videoSink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame videoFrame) {
            statsCollector.getStreamStats().setLastFrameTime(System.currentTimeMillis());
            if (frameConsumer != null) {
                frameConsumer.getCapturerObserver().onFrameCaptured(videoFrame);
            }
        }
    };

    /**
     * Runs only for a publisher with local audio enabled. Both permissions are needed, the outcome
     * is reported either way, and a missing permission also raises an error event.
     */
    private void checkMicrophonePermission() {
        if (!publisher || !localAudioEnabled) {
            return;
        }

        boolean checkResult = hasPermission("android.permission.RECORD_AUDIO") && hasPermission("android.permission.MODIFY_AUDIO_SETTINGS");

        Logger.info(logTag, "check microphone microphone result:" + checkResult);
        if (!checkResult) {
            EventDispatcher.post(new ErrorEvent(ErrorEvent.Type.ERROR_PERMISSION, -5002, userId, "no microphone permission"));
        }

        RtcStatsReporter.reportMediaPermission("microphone", checkResult, checkResult ? "permission_authored" : "permission_restricted");
    }

    /**
     * False whenever there is no live context, as well as when the permission is denied.
     */
    boolean hasPermission(final String permission) {
        if (contextRef != null && contextRef.get() != null) {
            int checkResult = contextRef.get().checkCallingOrSelfPermission(permission);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps an SdpObserver so each native callback is re-posted to TaskScheduler and sent to the
     * inner observer current at that moment. Once clearObserver runs, queued and later callbacks
     * are dropped. setObserver must come before clearObserver, because clearObserver uses the
     * reference that setObserver creates.
     */
    class SdpObserverWrapper implements SdpObserver {

        private AtomicReference<SdpObserver> observerRef;

        private SdpObserverWrapper() {
        }

        private SdpObserver getObserver() {
            if (observerRef == null) {
                return null;
            }

            return observerRef.get();
        }

        /**
         * A new reference replaces the old one, so only the latest inner observer can receive
         * callbacks.
         */
        public void setObserver(SdpObserver obs) {
            AtomicReference<SdpObserver> or = new AtomicReference<>();
            or.set(obs);
            observerRef = or;
        }

        /**
         * Swaps the current observer for null. Callbacks that run later see null and do nothing.
         */
        public void clearObserver() {
            observerRef.compareAndSet(getObserver(), null);
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            TaskScheduler.post(() -> {
                SdpObserver observer = getObserver();
                if (observer != null) {
                    observer.onCreateSuccess(sessionDescription);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            TaskScheduler.post(() -> {
                SdpObserver observer = getObserver();
                if (observer != null) {
                    observer.onSetSuccess();
                }
            });
        }

        @Override
        public void onCreateFailure(String s) {
            TaskScheduler.post(() -> {
                SdpObserver observer = getObserver();
                if (observer != null) {
                    observer.onCreateFailure(s);
                }
            });
        }

        @Override
        public void onSetFailure(String s) {
            TaskScheduler.post(() -> {
                SdpObserver observer = getObserver();
                if (observer != null) {
                    observer.onSetFailure(s);
                }
            });
        }
    }

    /**
     * Same pattern as SdpObserverWrapper, applied to every PeerConnection.Observer callback. An
     * exception thrown while posting is logged rather than passed back to the native caller.
     */
    class PeerConnectionObserverWrapper implements PeerConnection.Observer {

        private AtomicReference<PeerConnection.Observer> observerRef;

        private PeerConnectionObserverWrapper() {
        }

        private PeerConnection.Observer getObserver() {
            if (observerRef == null) {
                return null;
            }

            return observerRef.get();
        }

        public void setObserver(PeerConnection.Observer obs) {
            AtomicReference<PeerConnection.Observer> or = new AtomicReference<>();
            or.set(obs);
            observerRef = or;
        }

        public void clearObserver() {
            observerRef.compareAndSet(getObserver(), null);
        }


        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onSignalingChange(signalingState);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onSignalingChange, error: " + e.toString());
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onIceConnectionChange(iceConnectionState);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onIceConnectionChange, error: " + e.toString());
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onIceConnectionReceivingChange(b);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onIceConnectionReceivingChange, error: " + e.toString());
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onIceGatheringChange(iceGatheringState);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onIceGatheringChange, error: " + e.toString());
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onIceCandidate(iceCandidate);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onIceCandidate, error: " + e.toString());
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onIceCandidatesRemoved(iceCandidates);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onIceCandidatesRemoved, error: " + e.toString());
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onAddStream(mediaStream);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onAddStream, error: " + e.toString());
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onRemoveStream(mediaStream);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onRemoveStream, error: " + e.toString());
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onDataChannel(dataChannel);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onDataChannel, error: " + e.toString());
            }
        }

        @Override
        public void onRenegotiationNeeded() {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onRenegotiationNeeded();
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onRenegotiationNeeded, error: " + e.toString());
            }
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            try {
                TaskScheduler.post(() -> {
                    PeerConnection.Observer observer = getObserver();
                    if (observer != null) {
                        observer.onAddTrack(rtpReceiver, mediaStreams);
                    }
                });
            } catch (Exception e) {
                Logger.error(logTag, "Catch exception when JNI call PeerConnectionObserverWrapper onAddTrack, error: " + e.toString());
            }
        }
    }

    /**
     * Releases the frame consumer, clears started and drops the listener, but leaves the peer
     * connection open. stop() closes it, and a close after this point delivers no onSessionClosed.
     */
    public void stopSession() {
        if (frameConsumer != null) {
            frameConsumer.release();
        }
        started = false;
        setListener(null);
    }

    /**
     * Does nothing for a publisher. Start subscribes only when some media is wanted and the
     * session is ready. For an update on a started subscription, wanting no media closes the whole
     * connection, and otherwise the config is sent. For an unstarted one, the session is started
     * if needed and marked started, and the actual subscribe request comes from ICE gathering
     * completing.
     */
    private void updateSubscribeStream(SubscribeAction action) {
        Logger.info(logTag, userId + "updateSubscribeStream");
        if (publisher) {
            return;
        }

        if (action == SubscribeAction.StartSubscribe) {
            if ((quality.video || quality.audio) && sessionReady) {
                subscribe();
                subscribeStarted = true;
            }
        } else if (action == SubscribeAction.StopSubscribe) {
            if (subscribeStarted) {
                unsubscribe();
                subscribeStarted = false;
            }
        } else {
            if (subscribeStarted) {
                if (!quality.video && !quality.audio) {
                    stop();
                } else {
                    updateSubscribeConfig();
                }
            } else {
                if (quality.video || quality.audio) {
                    if (!sessionReady) {
                        start();
                    }
                    subscribeStarted = true;
                }
            }
        }
    }

    /**
     * Called after the unpublish or unsubscribe request has already captured the id, so the old id
     * no longer matches answers that arrive later.
     */
    private void clearEventSessionId() {
        eventSessionId = "";
    }
}
