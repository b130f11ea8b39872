/*
 * Coordinates a client's real-time audio and video inside a room on top of the WebRTC
 * PeerConnectionFactory. It owns one publishing session for the camera or microphone
 * (localSession), an optional screen-share session, and one session per subscribed remote stream
 * in remoteSessions, keyed by stream id. Room events arrive through event-bus @Subscribe handlers,
 * and public setters are mostly deferred to the work thread, where they read and change the shared
 * flags, sessions and capturers. A join event moves the state to IN_ROOM, the join-success event
 * builds the factory and syncs what is published and subscribed, and leave or release tears
 * everything down. Periodic stats and volume loops report through RtcStatsReporter and
 * EventDispatcher, and the audio-mixing calls are forwarded to an RtcAudioMix that exists only
 * after the first successful join.
 */
package rtc.optional.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.bytedance.webrtc.ConfigMessage;
import com.ss.video.rtc.engine.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.LogSink;
import org.webrtc.Logging;
import org.webrtc.LoggingExtend;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.audio.AudioDeviceObserver;
import org.webrtc.audio.AudioMixObserver;
import org.webrtc.audio.JavaExternalAudioDeviceModule;
import org.webrtc.audio.RtcAudioMix;
import org.webrtc.audio.WebRtcAudioMixObserver;
import org.webrtc.voiceengine.WebRtcAudioManager;

@SuppressLint("DefaultLocale")
public class MediaManager implements PeerConnectionSession.StatsListener {
    /**
     * Room lifecycle. IDLE holds before a join event and after any leave; IN_ROOM is required by
     * the stream handlers (through isInRoom), by subscribeStream and by startScreenShare.
     */
    enum RoomState {
        IDLE, IN_ROOM
    }

    private Context context;
    private PeerConnectionFactory factory = null;
    private StreamCapturer streamCapturer;
    private ScreenCapturer screenCapturer;
    private EglBase eglBase = null;
    private boolean initialized = false;
    /**
     * Role used until setClientRole changes it. In room mode 1, only role 1 is allowed to publish,
     * and role 2 is one of the roles that stops publishing.
     */
    private static final int DEFAULT_ROLE = 2;
    private int clientRole = DEFAULT_ROLE;
    /**
     * Subscribed remote sessions keyed by stream id. A session for our own stream can appear here
     * too when subscribeLocalStream is on. The map is cleared on join and on leave.
     */
    private ConcurrentHashMap<String, PeerConnectionSession> remoteSessions = new ConcurrentHashMap<>();
    /**
     * Last reported volume per user id. Entries are seeded with 0 when a session is created while
     * volume reporting is on, and volumeTask sums them.
     */
    private Map<String, Integer> streamVolumes =new ConcurrentHashMap<>();
    /**
     * View canvases keyed by uid plus a screen flag. Sessions created later look their canvas up
     * here to bind a render target.
     */
    private CanvasRegistry canvasRegistry = new CanvasRegistry();
    private VideoSinkRegistry sinkRegistry = new VideoSinkRegistry();
    private LibraryLoader libraryLoader = null;
    private PeerConnectionSession localSession = null;
    private PeerConnectionSession screenSession = null;
    /**
     * Single local preview sink attached to streamCapturer. It is created lazily by
     * attachLocalVideoSink and set to null whenever the capturer is released, so the next attach
     * adds a fresh sink to the new capturer.
     */
    private VideoSinkInfo videoSinkInfo = null;

    private  RoomState state = RoomState.IDLE;

    private String sessionId;
    private String roomId;
    private String userId;
    /**
     * Room mode. Value 1 turns on the role gate: publishing and screen share are skipped unless
     * clientRole is 1.
     */
    private int roomMode;

    /**
     * Room-wide switches set by enableVideo/disableVideo and enableAudio/disableAudio. New remote
     * sessions are muted when the matching switch is off, even if the remoteXMuted flag is false.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    /**
     * Local capture and microphone switches. They are remembered while no session or factory
     * exists and applied when a local session or the factory is created.
     */
    private boolean localVideoEnabled =true;
    private boolean localAudioEnabled =true;
    private boolean audioMuted = false;
    private boolean videoMuted = false;
    /**
     * Default mute for remote media. It is applied to every new remote session ORed with the
     * inverse of the room-wide switch, and pushed to existing sessions by setRemote*Muted.
     */
    private boolean remoteAudioMuted = false;
    private boolean remoteVideoMuted = false;

    private boolean autoSubscribe = true;
    private  boolean cameraStarted = false;
    /**
     * Capture size taken from the default capture params on the first startCaptureInternal. It is
     * passed to new local and screen sessions through setVideoConfig.
     */
    private int captureWidth = 0;
    private int captureHeight = 0;
    private CaptureParams captureParams =  null;
    private CaptureParams screenCaptureParams = null;
    /**
     * Set true by the first valid setVolumeInterval, and nothing in this class sets it back to
     * false. While true, new sessions get a volume indicator and seed streamVolumes.
     */
    private boolean volumeReportEnabled = false;
    private boolean screenCaptureEnabled = false;
    private boolean mirrorEnabled = false;
    /**
     * Remembers a startScreenShare request made before the room or factory was ready.
     * resumeScreenShare replays it after a join succeeds.
     */
    private boolean pendingScreenShare = false;
    private int volumeIntervalMs;

    /**
     * When true, our own published stream is also subscribed as a remote session, under the client
     * id suffixed with "_self".
     */
    private boolean subscribeLocalStream = false;

    private JavaExternalAudioDeviceModule externalAudioDevice = null;
    /**
     * External audio device settings from setExternalAudioDevice. They are read only in
     * initFactory while the factory is still null, so they take effect only if set before the
     * first join succeeds.
     */
    boolean externalAudioEnabled = false;
    int externalSampleRate;
    int externalPlayoutChannels;
    int externalRecordChannels;
    private PeerConnectionFactory.Options factoryOptions = null;
    private AudioDeviceObserver audioDeviceObserver = null;
    private RtcAudioMix audioMixer;

    private StatsCollector statsCollector = new StatsCollector();
    private NativeLibLoadListener nativeLoadListener = new DefaultNativeLibLoadListener();
    /**
     * Volatile because the audio-mixing entry points read it from the caller's thread, while
     * initFactory and release write it on the work thread.
     */
    private volatile boolean factoryCreated;

    /**
     * Attribute names used both in outgoing update messages and when reading attribute updates
     * from remote streams.
     */
    private static final String AUDIO_STREAM_KEY = "audiostream";
    private static final String VIDEO_STREAM_KEY = "videostream";
    private static final String LOCAL_AUDIO_KEY  ="localaudio";
    private static final String LOCAL_VIDEO_KEY = "localvideo";
    private static final String ENABLE_VIDEO_KEY = "enablevideo";
    private static final String ENABLE_AUDIO_KEY= "enableaudio";
    private static final String ROLE_KEY ="role";

    private static final String LOG_TAG = "MediaManager";
    private static final String WEBRTC_LOG_TAG = "OriginWebRTC";

    /**
     * Local preview render mode. Value 1 means mirrored; any other value leaves the own camera
     * view unmirrored.
     */
    private int localRenderMode = 0;

    /**
     * Forwards native WebRTC log lines to Logger. An exception from Logger is reported as an
     * engine-init error instead of leaving the sink.
     */
    private LogSink logSink = message -> {
        try {
            Logger.info(WEBRTC_LOG_TAG, message);
        } catch (Exception e) {
            RtcStatsReporter.reportError(ErrorCode.ERROR_ENGINE_INIT,
                    "LogSink::OnLogMessage happen exception :" + e.toString());
        }
    };

    /**
     * The order matters: eglBase must exist before createCapturer, because the camera capturer is
     * built with its EGL context. The native load listener is registered before
     * PeerConnectionFactory.initialize loads the library, using the given loader or
     * DefaultLibraryLoader when none is passed.
     */
    public MediaManager(Context context, LibraryLoader libraryLoader) {
        Logger.info(LOG_TAG, "mediaManager create context"
                + context + "rtcNativeLibraryLoader" + libraryLoader);
        this.context = context;
        this.eglBase = EglBase.create();
        this.libraryLoader = libraryLoader;
        PeerConnectionFactory.setNativeLibLoadListener(nativeLoadListener);

        streamCapturer = createCapturer();
        // statsTask reschedules itself only while initialized is true, so the flag is raised on
        // the work thread next to the first stats run.
        ThreadManager.runOnWorkThread(() -> MediaManager.this.initialized = true);
        ThreadManager.runOnWorkThread(statsTask);

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(this.context)
                .setEnableInternalTracer(true)
                .setNativeLibraryLoader(this.libraryLoader != null ?
                        this.libraryLoader : new DefaultLibraryLoader() )
                .createInitializationOptions());
    }

    /**
     * Canvas/sink registries and the audio mixer are torn down on the caller's thread right away.
     * The factory, capturer, context and log sink are released on the work thread. Clearing
     * factoryCreated makes startAudioMixing and playEffect return -1, and clearing initialized
     * stops the stats and volume loops from rescheduling after their next run.
     */
    public void release() {
        if (canvasRegistry != null) {
            canvasRegistry.clear();
        }

        if(sinkRegistry != null) {
            sinkRegistry.clear();
        }

        EngineContext.liveModeOn = false;
        if (audioMixer != null)
        {
            audioMixer.unregisterObserver();
            audioMixer.uninit();
            audioMixer = null;
        }
        ThreadManager.runOnWorkThread(() -> {

            if (factory != null) {
                factory.dispose();
            }
            factoryCreated = false;
            if (streamCapturer != null) {
                streamCapturer.release();
                streamCapturer = null;
                videoSinkInfo = null;
            }
            context = null;
            LoggingExtend.removeSink(logSink);
            logSink = null;
            initialized = false;
        });



    }

    public int getClientRole(){
       return this.clientRole;
    }

    /**
     * Role changes are acted on only while IN_ROOM and in room mode 1. Role 1 announces
     * "normalUser" and starts publishing. Roles 2 and 3 stop publishing first and then announce
     * "normalUser" or "silentUser" respectively. Outside a room, only the stored role changes, and
     * it is later checked by syncPublishStreams and startPublishLocalSession.
     */
    public void setClientRole(int role) {
        ThreadManager.runOnWorkThread(() -> {
            this.clientRole = role;
            if (state == RoomState.IN_ROOM){
                if (roomMode == 1){
                    if (this.clientRole ==  1) {
                        // The stream id is attached when a local session exists; otherwise the
                        // user attribute is still sent with a null stream id.
                        if (localSession != null) {
                            sendUserAttributeUpdate(this.localSession.getStreamId(), ROLE_KEY, "normalUser");
                        } else {
                            sendUserAttributeUpdate(null, ROLE_KEY, "normalUser");
                        }
                        startPublishLocalSession();
                    } else if (this.clientRole == 2 || this.clientRole == 3){
                        stopPublishLocalSession();
                        String newRole = (this.clientRole == 3) ? "silentUser" : "normalUser";
                        if (localSession != null) {
                            sendUserAttributeUpdate(this.localSession.getStreamId(), ROLE_KEY, newRole);
                        } else {
                            sendUserAttributeUpdate(null, ROLE_KEY, newRole);
                        }
                    }
                }

            }
        });
    }

    @Subscribe
    public void onChannelChanged(ChannelControlEvent event){

        ThreadManager.runOnWorkThread(() -> {
            if(event.eventType.equals(ChannelControlEvent.ChannelEventType.JOIN)) {
                if (state != RoomState.IDLE) {
                    Logger.warn(LOG_TAG, "user:" + userId + " is in room:" + roomId + " when join room");
                    leaveRoom();
                    return;
                }
                state = RoomState.IN_ROOM;
                userId = event.user;
                roomId = event.room;
                sessionId = event.session;
                LocalUserInfo.setUserId(userId);
                remoteSessions.clear();
                streamVolumes.clear();
                statsCollector.start();
                applyRenderMode();
            } else {
                Logger.info(LOG_TAG, "leave channel:" + event);
                leaveRoom();
            }
        });
    }


    /**
     * Re-applies the stored local render mode after a join. Mode 1 is skipped here; for any other
     * mode, setLocalRenderMode unmirrors the own camera view.
     */
    private void applyRenderMode() {
        if (localRenderMode != 1) {
            setLocalRenderMode(localRenderMode);
        }
    }

    /**
     * Runs on the work thread. It stops and discards every remote session, the local session, the
     * camera capturer and screen share, and clears the canvas and sink registries. autoSubscribe
     * is reset to true, so a manual subscribe strategy must be set again before the next join.
     */
    private void leaveRoom() {
        Logger.info(LOG_TAG, String.format("user leave room. room:%s user:%s", roomId, userId));

        state = RoomState.IDLE;
        autoSubscribe = true;
        statsCollector.reset();
        for(PeerConnectionSession session : remoteSessions.values()) {
            session.stop();
            session.stopSession();
        }
        remoteSessions.clear();
        streamVolumes.clear();
        if (localSession != null) {
            localSession.stop();
            localSession.stopSession();
            localSession = null;
        }
        if (streamCapturer!= null) {
            streamCapturer.release();
            cameraStarted = false;
            streamCapturer = null;
            videoSinkInfo = null;
        }

        stopScreenShare();

        canvasRegistry.clear();
        sinkRegistry.clear();
    }

    /**
     * Also unmutes every remote video session and turns local capture back on. Then it announces
     * enablevideo=true as a user attribute, with the local stream id only when publishing.
     */
    public void enableVideo() {
           ThreadManager.runOnWorkThread(() -> {
               videoEnabled = true;
               setRemoteVideoMuted(false);
               applyLocalVideoEnabled(true);
               if (localSession != null) {
                   sendUserAttributeUpdateBool(localSession.getStreamId(),
                           ENABLE_VIDEO_KEY, true);
               } else {
                   sendUserAttributeUpdateBool(null,
                           ENABLE_VIDEO_KEY, true);
               }
           });
    }

    /**
     * Mirror of enableVideo. It mutes all remote video, stops local capture when a capturer
     * exists, and announces enablevideo=false.
     */
    public void disableVideo() {
           ThreadManager.runOnWorkThread(() -> {
               videoEnabled = false;
               setRemoteVideoMuted(true);
               applyLocalVideoEnabled(false);
               if (localSession != null) {
                   sendUserAttributeUpdateBool(localSession.getStreamId(),
                           ENABLE_VIDEO_KEY, false);
               } else {
                   sendUserAttributeUpdateBool( null,
                           ENABLE_VIDEO_KEY, false);
               }
           });
    }

    /**
     * Unmutes all remote audio and re-enables the microphone through the factory when one exists,
     * then announces enableaudio=true.
     */
    public void enableAudio() {
           ThreadManager.runOnWorkThread(() -> {
               audioEnabled = true;
               setRemoteAudioMuted(false);
               applyLocalAudioEnabled(true);
               if (localSession != null) {
                   sendUserAttributeUpdateBool(localSession.getStreamId(),
                           ENABLE_AUDIO_KEY, true);
               } else {
                   sendUserAttributeUpdateBool(null,
                           ENABLE_AUDIO_KEY, true);
               }
           });
    }
    /**
     * Mutes all remote audio and disables the microphone. While audioEnabled stays false, later
     * setLocalAudioEnabled calls are ignored.
     */
    public void disableAudio() {
           ThreadManager.runOnWorkThread(() -> {
               audioEnabled = false;
               setRemoteAudioMuted(true);
               applyLocalAudioEnabled(false);
               if (localSession != null) {
                   sendUserAttributeUpdateBool(localSession.getStreamId(),
                           ENABLE_AUDIO_KEY, false);
               } else {
                   sendUserAttributeUpdateBool(null,
                           ENABLE_AUDIO_KEY, false);
               }
           });
    }

    /**
     * Runs every 2 seconds while initialized is true. The rescheduling happens on the callback
     * thread, while collection happens on the work thread. The local, screen and all remote
     * sessions append into two shared arrays, and each array is reported only when at least one
     * session wrote into it.
     */
    private Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            if (MediaManager.this.initialized) {
                ThreadManager.scheduleOnCallbackThread(MediaManager.this.statsTask,
                        2, TimeUnit.SECONDS );
            }
            ThreadManager.runOnWorkThread(() -> {
                JSONArray streamStatsJson = new JSONArray();
                JSONArray transportStatsJson = new JSONArray();
                if (localSession != null) {
                    collectStats(localSession, streamStatsJson, transportStatsJson);
                }
                if(screenSession != null) {
                    collectStats(screenSession,streamStatsJson, transportStatsJson);
                }
                for (PeerConnectionSession session : remoteSessions.values()) {
                    collectStats(session, streamStatsJson, transportStatsJson);
                }
                // total heap in MiB
                float memoryUsage = (float) (Runtime.getRuntime().totalMemory() * 1.0 / 1048576.0);
                if (streamStatsJson.length() > 0) {
                    RtcStatsReporter.reportMediaStatistics(0.0, memoryUsage, streamStatsJson);
                }
                if (transportStatsJson.length() > 0) {
                    RtcStatsReporter.reportTransportStatistics(transportStatsJson);
                }
            });

        }
    };

    /**
     * Each session's own collector appends its entries into the shared arrays, so one report
     * covers all sessions.
     */
    private void collectStats(PeerConnectionSession session,
                              JSONArray streamStatsJson, JSONArray transportStatsJson) {
        session.getStatsCollector().fillStats(streamStatsJson, transportStatsJson);
    }

    /**
     * Reschedules itself every volumeIntervalMs while initialized is true. Each run posts one
     * AudioVolumeReportEvent with a per-user list and their sum. For example, with entries {a:30,
     * b:50} it posts two VolumeInfoType entries and totalVolume 80. Nothing is posted while
     * streamVolumes is empty.
     */
    private Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (MediaManager.this.initialized) {
                ThreadManager.scheduleOnCallbackThread(volumeTask,
                        volumeIntervalMs , TimeUnit.MILLISECONDS);
            }
            ThreadManager.runOnCallbackThread(() -> {
                if (streamVolumes.size() > 0) {
                    List<ReportSink.VolumeInfoType> volumeResults = new ArrayList<>(2);
                    int totalVolume = 0;
                    for (Map.Entry<String, Integer> entry : streamVolumes.entrySet()) {
                        totalVolume += entry.getValue();
                        volumeResults.add(new ReportSink.VolumeInfoType(entry.getKey(), entry.getValue()));
                    }
                    EventDispatcher.post(new AudioVolumeReportEvent(volumeResults.toArray(new ReportSink.VolumeInfoType[0]), totalVolume));
                }
            });

        }
    };

    /**
     * Non-positive intervals are rejected with a warning. The first valid call starts volumeTask;
     * later calls only change the interval, which is picked up at the next reschedule. Sessions
     * that already exist are not given a volume indicator here; only sessions created afterwards
     * get one.
     */
    public void setVolumeInterval(int milliseconds) {
        ThreadManager.runOnWorkThread(() -> {
            if( milliseconds <= 0) {
                Logger.warn(LOG_TAG,"bad volume interval:" + milliseconds);
                return;
            }
            // Captures the old flag before it is set, so the loop is started at most once.
            boolean volumeLoopRunning = volumeReportEnabled;
            volumeReportEnabled = true;
            volumeIntervalMs = milliseconds;
            if (!volumeLoopRunning) {
                ThreadManager.runOnWorkThread(volumeTask);
            }
        });
    }

    /**
     * Called from the STREAM_REMOVE branch on the work thread. An unknown stream id still produces
     * a REMOVE report, with screen=false because no session was found to read it from.
     */
    private void removeStream(String streamId, String user) {

            Logger.info(LOG_TAG, String.format("remove stream. stream:%s user:%s", streamId, user));
            boolean screenShare = false;
            PeerConnectionSession session = remoteSessions.remove(streamId);
            if(session!= null) {
                screenShare = session.isScreenShare();
                session.stop();
                session.stopSession();
                session = null;
            }
            if (volumeReportEnabled) {
                // streamVolumes is keyed by user id, not stream id, so the user's entry is dropped
                // with any of their streams.
                streamVolumes.remove(user);
            }
            EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType
                    .REMOVE).setUser(user).setRoom(roomId).setSession(sessionId).setStreamId(streamId).setScreen(screenShare).build());

    }

    /**
     * Hops from the work thread to the UI thread. It registers the canvas so sessions created
     * later find it, binds the view to an existing matching session right away, and starts EGL
     * setup with retries on a background task. Remote views are never mirrored.
     */
    public void setUpRemoteCanvas(VideoCanvas videoCanvas, boolean screenShare){
        if(videoCanvas ==  null || videoCanvas.uid == null){
            Logger.error(LOG_TAG, "setUpLocalVideo failed, videoCanvas or videoCancas.uid is null");
            return;
        }
        ThreadManager.runOnWorkThread(() -> ThreadManager.runOnUiThread(() -> {
            canvasRegistry.put(videoCanvas.uid, screenShare, videoCanvas);
            if (videoCanvas.view != null) {
                videoCanvas.view.setMirror(false);
            }
            setupRemoteVideo(videoCanvas.view, videoCanvas.uid,screenShare);
            ThreadManager.runAsync(() ->  setupVideoWithRetry(videoCanvas, 0));
        }));
    }

    /**
     * Like setUpRemoteCanvas, but for a custom sink. No EGL view setup is needed, so only the
     * registry entry and session binding are done.
     */
    public void setUpVideoSink(RtcVideoSink videoSink){
        if(videoSink ==  null || videoSink.getUid() == null){
            Logger.error(LOG_TAG, "setUpLocalVideo failed, videoSink or videoSink.uid is null");
            return;
        }

        ThreadManager.runOnWorkThread(() -> ThreadManager.runOnUiThread(() -> {
            sinkRegistry.put(videoSink.getUid(),videoSink.isScreen(), videoSink);
            setupRemoteVideo(videoSink, videoSink.getUid(),videoSink.isScreen());
        }));

    }


    /**
     * A missing session or target is a no-op. For canvases, addStreamSession binds the view when
     * the session appears later.
     */
    @UiThread
    private void setupRemoteVideo(RenderTarget videoSink, String uid,boolean screenShare) {
        PeerConnectionSession session = findSession(uid,screenShare);
        Logger.info(LOG_TAG, "setupRemoteVideo session is:" + session +"user is:" + uid);
        if(session != null &&  videoSink !=null) {
            VideoSinkInfo videoSinkInfo = session.getFrameListener();
            if (videoSinkInfo != null) {
                videoSinkInfo.setRenderTarget(videoSink);
            }
        }
    }

    /**
     * Attempts run with retry 0 to 3, each on the UI thread, with 300 ms between failures. When
     * the attempt with retry 3 returns -1, retry 4 is scheduled, which posts ERROR_SETUP_VIDEO and
     * stops. That is four attempts, about 900 ms apart in total. An IllegalStateException
     * ("already initialized") ends retrying without an error event.
     */
    private void setupVideoWithRetry(VideoCanvas videoCanvas, int retry) {
        Logger.info(LOG_TAG, "setupVideoInternal uid:" + videoCanvas.uid + " retry:" + retry);
        if (retry > 3) {
            EventDispatcher.post(new EngineErrorEvent(
                    EngineErrorEvent.ErrorType.ERROR_SETUP_VIDEO,
                            0,
                    videoCanvas.uid, "create eglcontext failed"));
            Logger.warn(LOG_TAG, "setup remote video failed " + "for create eglcontext failed uid:" + videoCanvas.uid);
            return;
        }

        final int nextRetry = retry + 1;
        ThreadManager.runOnUiThread(() -> {
            try {
                int result = setupVideoOnMainThread(videoCanvas);
                if (result < 0) {
                    ThreadManager.scheduleOnUiThread(() ->  setupVideoWithRetry(videoCanvas, nextRetry),
                            300, TimeUnit.MILLISECONDS);
                }
            } catch (IllegalStateException e) {
                Logger.warn(LOG_TAG, "setup remote video failed " + "because: " + e.getMessage());
            }
        });
    }

    /**
     * Registers the canvas under its own screen flag. It mirrors the view when the local render
     * mode is 1 and routes the capturer's preview to it if a capturer exists; otherwise
     * startPublishLocalSession attaches it later from canvasRegistry. EGL view setup runs with
     * retries as for remote views.
     */
    public void setUpLocalVideo(VideoCanvas videoCanvas) {
        if(videoCanvas ==  null || videoCanvas.uid == null){
            Logger.error(LOG_TAG, "setUpLocalVideo failed, videoCanvas or videoCancas.uid is null");
            return;
        }
        ThreadManager.runOnWorkThread(() -> ThreadManager.runOnUiThread(() -> {
            canvasRegistry.put(videoCanvas.uid, videoCanvas.isScreen,videoCanvas);
            if (videoCanvas.view != null) {
                if (localRenderMode == 1) {
                    videoCanvas.view.setMirror(true);
                }
                pushLocalVideoSink(videoCanvas.view);
            }
            ThreadManager.runAsync(() -> setupVideoWithRetry(videoCanvas, 0));
        }));
    }

    /**
     * Local counterpart of setUpVideoSink. The sink becomes the preview target of the camera
     * capturer when one exists.
     */
    public void setUpLocalVideoSink(RtcVideoSink videoSink){
        if(videoSink ==  null || videoSink.getUid() == null){
            Logger.error(LOG_TAG, "setUpLocalVideo failed, videoSink or videoSink.uid is null");
            return;
        }
        ThreadManager.runOnWorkThread(() -> ThreadManager.runOnUiThread(() -> {
            sinkRegistry.put(videoSink.getUid(), videoSink.isScreen(), videoSink);
            pushLocalVideoSink(videoSink);
        }));

    }
    /**
     * Without a capturer nothing is attached. A later startPublishLocalSession attaches the
     * registered canvas view, but not a registered sink.
     */
    @UiThread
    private void pushLocalVideoSink(RenderTarget videoSink) {
        if (streamCapturer != null) {
            attachLocalVideoSink(videoSink);
        }
    }

    /**
     * Requires streamCapturer to be non-null. The first call creates one sink and adds it to the
     * capturer; later calls only retarget it and reset its user and start time, so the capturer
     * never carries more than one preview sink from here.
     */
    private void attachLocalVideoSink(RenderTarget videoSink) {
        if (videoSinkInfo == null) {
            videoSinkInfo = new VideoSinkInfo(true);
            streamCapturer.addSink(videoSinkInfo.getSink());
        }
        videoSinkInfo.setUserId(userId);
        videoSinkInfo.setRenderTarget(videoSink);
        videoSinkInfo.setStartTime(System.currentTimeMillis());
    }

    /**
     * Returns -1 for an invalid canvas or a failed view init, which makes setupVideoWithRetry try
     * again. An init failure whose message contains "Already initialized" is rethrown as
     * IllegalStateException so the retry loop stops. After a successful init, renderMode 1 maps to
     * fill, 2 to fit, 3 to balanced, and any other value to fit, then 0 is returned.
     */
    private int setupVideoOnMainThread(VideoCanvas videoCanvas) throws IllegalStateException {

        if (!videoCanvas.isValid()) return -1;

        try {
            Logger.warn(LOG_TAG, "setup video view on main thread");
            Logger.debug(LOG_TAG, "setupVideoViewOnMainThread-createEglContext");
            // Initialises the view with the shared EGL context that is also used for capture and
            // encoding.
            videoCanvas.view.init(eglBase.getEglBaseContext());
            if (videoCanvas.view instanceof SurfaceRenderView) {
                Logger.debug(LOG_TAG, "setupVideoViewOnMainThread-createSurface");
                ((SurfaceRenderView)videoCanvas.view).createSurface();
            }
        } catch (Exception e) {
            Logger.debugThrowable(LOG_TAG, "setup video view on main thread happen exception", e);
            if (e.getMessage() != null && e.getMessage().contains("Already initialized")) {
                Logger.debug(LOG_TAG, "setupVideoViewOnMainThread-render Already initialized");
                throw new IllegalStateException("Render already initialized");
            }
            return -1;
        }

        switch (videoCanvas.renderMode)
        {
            case 1:
                videoCanvas.view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case 2:
                videoCanvas.view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 3:
                videoCanvas.view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
            default:
                videoCanvas.view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
        }
        return 0;
    }


    /**
     * Stores the flag so a local session created later starts with it. With a local session
     * present, it applies the flag and sends audiostream as the inverse, so muted=true sends
     * {"audiostream": false}.
     */
    public void setAudioMuted(boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            audioMuted = muted;
            if(localSession != null) {
                localSession.muteRemoteAudio(muted);
                sendStreamAttributeUpdate(localSession.getStreamId(),
                        AUDIO_STREAM_KEY,!muted);
            }
        });
    }

    /**
     * The mute applies to the non-screen session of uid. Passing our own user id targets
     * localSession.
     */
    public void muteRemoteAudio(String uid, boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            PeerConnectionSession session = findSession(uid,false);
            if (session != null) {
                session.muteRemoteAudio(muted);
            }
        });
    }

    /**
     * Needs both a local session and a capturer to act, but the flag is always stored and is later
     * passed to attachObserver when a local session starts publishing. videostream is sent as the
     * inverse of muted.
     */
    public void setVideoMuted(boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            videoMuted = muted;
            if(localSession != null && streamCapturer != null) {
                streamCapturer.setVideoMuted(localSession.getCapturerObserver(), muted);
                sendStreamAttributeUpdate(localSession.getStreamId(),
                        VIDEO_STREAM_KEY,!muted);
            }
        });

    }

    /**
     * Redirects frames of the current camera/screen capturer to the given sink. It does nothing
     * while no capturer exists.
     */
    public void setScreenSinkPlaceholder(VideoFrameSink screenSink) {
        if (streamCapturer != null) {
            streamCapturer.setFrameSink(screenSink);
        }
    }


    /**
     * Same lookup rules as muteRemoteAudio, applied to video.
     */
    public void muteRemoteVideo(String uid, boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            PeerConnectionSession session = findSession(uid,false);
            if (session != null) {
                session.muteRemoteVideo(muted);
            }
        });
    }

    /**
     * Updates the default for new sessions and pushes it to every existing remote session.
     */
    public void setRemoteVideoMuted(boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            remoteVideoMuted = muted;

            for (PeerConnectionSession session : remoteSessions.values()) {
                session.muteRemoteVideo(muted);
            }
        });
    }

    /**
     * Only changes the default used by remote sessions created later; existing sessions keep their
     * state.
     */
    public void setDefaultVideoMuted(boolean muted) {
        ThreadManager.runOnWorkThread(() -> remoteVideoMuted = muted);
    }


    /**
     * Audio counterpart of setRemoteVideoMuted: it updates the default and every existing remote
     * session.
     */
    public void setRemoteAudioMuted(boolean muted) {

        ThreadManager.runOnWorkThread(() -> {
            remoteAudioMuted = muted;
            for (PeerConnectionSession session : remoteSessions.values()) {
                session.muteRemoteAudio(muted);
            }
        });
    }

    /**
     * Audio counterpart of setDefaultVideoMuted; only future sessions are affected.
     */
    public void setDefaultAudioMuted(boolean muted) {
            ThreadManager.runOnWorkThread(() -> remoteAudioMuted = muted);
    }

    /**
     * Allowed only while the camera is not started. It releases the current capturer and builds a
     * new one, choosing screen or camera capture from screenCatpure and storing the mirror flag.
     * When capture is running, it only logs a stack trace and keeps the current capturer.
     */
    public void resetCapturer(boolean screenCatpure, boolean flag1, boolean mirror) {
        ThreadManager.runOnWorkThread(() -> {
            if (!cameraStarted) {
                if (streamCapturer != null) {
                    streamCapturer.release();
                    streamCapturer = null;
                    videoSinkInfo = null;
                }
                screenCaptureEnabled = screenCatpure;
                mirrorEnabled = mirror;
                streamCapturer = createCapturer();
            } else {
                Logger.debugThrowable(LOG_TAG, "unable to set external video source when preview", new Throwable());
            }
        });
    }

    /**
     * Chooses the capturer type from screenCaptureEnabled. The camera capturer needs the EGL
     * context, which is why eglBase is created first in the constructor.
     */
    private StreamCapturer createCapturer() {
        StreamCapturer capturer;
        if (screenCaptureEnabled) {
            capturer = new ScreenCapturer(context);
        } else {
            capturer = new LocalVideoCapturer(context, eglBase.getEglBaseContext());
        }
        return capturer;
    }

    public void startCapture() {
        ThreadManager.runOnWorkThread(this::startCaptureInternal);
    }

    /**
     * Does nothing once cameraStarted is true or while local video is disabled. A missing camera
     * permission posts error -5001 and is reported, but the code goes on to start capture either
     * way. A capturer released by leave or stopPublish is recreated here.
     */
    private void startCaptureInternal() {
        if (!cameraStarted) {
            captureParams = CaptureConfigs.defaultParams();
            captureWidth = captureParams.getWidth();
            captureHeight = captureParams.getHeight();
            if (localVideoEnabled) {

                boolean hasCameraPermission = true;
                if (context != null) {
                    hasCameraPermission = context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    Logger.info(LOG_TAG, "check camera permission result:" + hasCameraPermission);
                    if (!hasCameraPermission) {
                        EventDispatcher.post(
                                new EngineErrorEvent(
                                        EngineErrorEvent.ErrorType.ERROR_PERMISSION,
                                        -5001,
                                        userId,
                                        "no camera permission"));
                    }
                    RtcStatsReporter.reportMediaPermission("camera", hasCameraPermission,
                            hasCameraPermission ? "permission_authored" : "permission_restricted");
                }

                if (streamCapturer == null) {
                    streamCapturer = createCapturer();
                }
                streamCapturer.startCapture(1, captureParams);
                cameraStarted = true;

            }
        }
    }


    /**
     * Stops capture but keeps the capturer, so the next startCaptureInternal reuses it and its
     * preview sink.
     */
    public void stopCapture() {
        ThreadManager.runOnWorkThread(() -> {
            if (streamCapturer != null) {
                streamCapturer.stopCapture();
            }
            cameraStarted = false;
        });
    }

    public void switchCamera() {
        ThreadManager.runOnWorkThread(() ->  {
            if(streamCapturer != null) {
                streamCapturer.switchCamera();
            }
        });
    }

    @Subscribe
    public void onStreamStateChanged(OnStreamStateChangedEvent event) {
            ThreadManager.runOnWorkThread(() -> {
                Logger.info(LOG_TAG, "onStreamStateChanged:" + event);
                if (!isInRoom(OnStreamStateChangedEvent.class.getName()) ) {
                    return;
                }

                switch (event.eventType) {
                    case STREAM_ADD:
                        if (!isCurrentSession(event.sessionId)) {
                            break;
                        }
                        addStreamSession(event);

                        // The ADD report to the app is skipped for our own local or screen streams
                        // and for empty ids.
                        if (!TextUtils.isEmpty(event.streamId) && !isLocalStream(event.streamId)) {
                            ByteStreamInfo byteStreamInfo = new ByteStreamInfo();
                                byteStreamInfo.clientId = event.clientId;
                                byteStreamInfo.streamId = event.streamId;
                                byteStreamInfo.video = event.video;
                                byteStreamInfo.audio = event.audio;
                                byteStreamInfo.screen = event.screen;
                                byteStreamInfo.videoDescriptions = event.videoDescriptions;
                            EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType
                                        .ADD).setSession(sessionId).setByteStream(byteStreamInfo).build());
                        }

                        break;

                    case STREAM_REMOVE:
                        if (!isCurrentSession(event.sessionId)) {
                            break;
                        }
                        removeStream(event.streamId, event.clientId);
                        break;


                    case STREAM_FAILED:
                        if (!isCurrentSession(event.sessionId)) {
                            break;
                        }
                        // A failure for our own stream id reconnects the local session; any other
                        // id is looked up among remote sessions.
                        PeerConnectionSession session;
                        if (localSession != null && event.streamId.equals(localSession.getStreamId())) {
                            Logger.info(LOG_TAG, "receive self stream failed. restart local session");
                            session = localSession;
                        } else {
                            session = remoteSessions.get(event.streamId);
                        }

                        if (session == null) {
                            Logger.warn(LOG_TAG, "unable to find peer connection session for event:" + event.streamId );
                            return;
                        }
                        String localSessionId = session.getEventSessionId();
                        String remoteSessionId = event.eventSessionId;
                        // The event is dropped when both ids are known and differ, since it
                        // belongs to an older connection attempt of that session. When either id
                        // is null, the reconnect goes ahead.
                        if (localSessionId != null && remoteSessionId != null
                            &&!localSessionId.equals(remoteSessionId)) {
                            Logger.info(LOG_TAG, "event session id:" + localSessionId +" not equals to local:" + session.getEventSessionId());
                            return;
                        }
                        session.scheduleReconnect();
                        break;
                    case STREAM_UPDATE:
                        // Attribute updates are applied only for remote sessions whose user is not
                        // us; the session's stored user id is reported, not the event's.
                        session = remoteSessions.get(event.streamId);
                        if (session != null && !userId.equals(session.getUserId())) {
                            if (event.attributes != null) {
                                applyEngineChange(session.getUserId(), event.streamId, event.attributes);
                            }
                        }
                        break;
                    default:
                        break;
                }
            });

    }

    @Subscribe
    public void onSignalingMessageRelay(SignalingMessageRelayEvent event) {
            ThreadManager.runOnWorkThread(() -> {
                Logger.info(LOG_TAG, "onSignalingMessageRelay:" + event.toString());
                String streamId = event.streamId != null ? event.streamId : event.peerStreamId;

                if (streamId == null) {
                    Logger.warn(LOG_TAG, "unable to find stream id from message:" + event.toString());
                    return;
                }

                PeerConnectionSession session = remoteSessions.get(streamId);
                if (session != null && session.getEventSessionId() != null
                    && session.getEventSessionId().equals(event.eventSessionId)) {
                    session.onSignalingMessage(event.message);
                    return;
                } else if (localSession != null && streamId.equals(localSession.getStreamId())
                        && localSession.getEventSessionId() != null
                        && localSession.getEventSessionId().equals(event.eventSessionId)) {
                    localSession.onSignalingMessage(event.message);
                    return;
                } else if (screenSession != null && streamId.equals(screenSession.getStreamId()) &&
                        screenSession.getEventSessionId() != null &&
                        screenSession.getEventSessionId().equals(event.eventSessionId)) {
                    screenSession.onSignalingMessage(event.message);
                    return;
                }
                Logger.warn(LOG_TAG, "onSignalingMessageRelay: unable to find streamId:" + streamId);
            });
    }


    @Subscribe
    public void onJoinRoomSuccess(OnRoomStateChangedEvent event) {

        if (event.eventType.equals(OnRoomStateChangedEvent.RoomEventType.JOIN_SUCCESS)) {

            if (clientRole == 4){
                return;
            }

            // Because initFactory waits for the work thread, the factory exists (or its creation
            // has failed) before the sync task below uses it.
            initFactory(event.config);

            ThreadManager.runOnCallbackThread(() -> {
                // The mixer is created once and kept across later joins until release tears it
                // down.
                if (audioMixer == null) {
                    audioMixer = new RtcAudioMix();
                    audioMixer.init();
                    audioMixer.registerObserver(new WebRtcAudioMixObserver(audioMixObserver));
                }

                // In live mode the system audio mode is normal when a wired headset is plugged in,
                // and in-communication otherwise.
                if (EngineContext.liveModeOn) {
                    AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audio_manager != null) {
                        audio_manager.setMode(audio_manager.isWiredHeadsetOn() ?
                                AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
                    }
                }
            });
            ThreadManager.runOnWorkThread(() -> {
                Logger.info(LOG_TAG, "onJoinRoomSuccess, event:" + event);
                // Publishing runs first, so localSession is already set when syncSubscribeStreams
                // checks isLocalStream. Screen share requested before the join is then replayed,
                // and on reconnect every remote session is asked to ensure its subscription.
                syncPublishStreams(event.streams);
                syncSubscribeStreams(event.streams);
                resumeScreenShare();
                if (event.isReconnect) {
                    startAllSessions();
                }
            });
        }
    }

     @Subscribe
    public void onSingleAudioVolumeEvent(AudioVolumeReportEvent event) {
        if (event.eventType.equals(AudioVolumeReportEvent.VolumeType.VOLUME_SINGLE)) {
            streamVolumes.put(event.user, event.volume);

        }
    }

    @Subscribe
    public void onEngineChangeEvent(EngineChangeEvent event) {
        // Runs on the posting thread and forwards the attributes as mute/enable reports.
        applyEngineChange(event.clientId, event.streamId, event.attributes);
    }


    /**
     * Posts one report per attribute key present; missing keys post nothing, and any null argument
     * skips the call. The stream keys are inverted into mute flags, while the local keys pass
     * through as enable flags. For example, {"videostream": false, "localaudio": true} posts
     * MUTE_VIDEO=true and ENABLE_LOCAL_AUDIO=true.
     */
    private void applyEngineChange(String clientId, String streamId,JSONObject engineUpdate) {
        if (clientId == null || streamId == null || engineUpdate == null) {
            return;
        }
        if (engineUpdate.has(AUDIO_STREAM_KEY)) {
            boolean audioEnabled = engineUpdate.optBoolean(AUDIO_STREAM_KEY);
            EventDispatcher.post(new StreamAttributesChangedReportEvent(
                    StreamAttributesChangedReportEvent.StreamAttributeType
                            .MUTE_AUDIO, clientId, !audioEnabled));
        }

        if (engineUpdate.has(VIDEO_STREAM_KEY)) {
            boolean videoEnabled = engineUpdate.optBoolean(VIDEO_STREAM_KEY);
            EventDispatcher.post(new StreamAttributesChangedReportEvent(
                    StreamAttributesChangedReportEvent.StreamAttributeType.
                            MUTE_VIDEO, clientId, !videoEnabled));
        }

        if (engineUpdate.has(LOCAL_VIDEO_KEY)) {
            boolean localVideo = engineUpdate.optBoolean(LOCAL_VIDEO_KEY);
            EventDispatcher.post(new StreamAttributesChangedReportEvent(
                    StreamAttributesChangedReportEvent.StreamAttributeType.
                            ENABLE_LOCAL_VIDEO, clientId, localVideo));
        }

        if (engineUpdate.has(LOCAL_AUDIO_KEY)) {
            boolean localAudio = engineUpdate.optBoolean(LOCAL_AUDIO_KEY);
            EventDispatcher.post(new StreamAttributesChangedReportEvent(
                    StreamAttributesChangedReportEvent.StreamAttributeType.
                            ENABLE_LOCAL_AUDIO, clientId, localAudio));
        }


    }

    /**
     * Builds a map from each element's "streamId" to the element. Elements that are not objects or
     * lack a streamId are logged and skipped, and a repeated streamId keeps the last element.
     */
    private Map<String, JSONObject> parseStreamObjects(JSONArray streams) {

        Map<String, JSONObject> streamObjects = new HashMap<>(streams.length());
        for (int i = 0; i < streams.length(); i++) {
            try {
                JSONObject streamInfo = streams.getJSONObject(i);
                streamObjects.put(streamInfo.getString("streamId"), streamInfo);
            } catch (JSONException e) {
                Logger.debugThrowable(LOG_TAG, "failed to get stream in streams index:" + i, e);
            }
        }
        return streamObjects;
    }

    /**
     * Reconciles remoteSessions with the room's stream list after a join. Streams with a null
     * client or stream id, and our own streams unless subscribeLocalStream is on, are left out of
     * the target set. Sessions whose stream vanished are removed, reported and stopped; surviving
     * sessions with failed ICE reconnect. New streams get a session only when ready and not ours.
     */
    private void syncSubscribeStreams(List<OnRoomStateChangedEvent.StreamInfo> remoteStreams) {

        Map<String, OnRoomStateChangedEvent.StreamInfo> streamObjects = new HashMap<>();
        for (OnRoomStateChangedEvent.StreamInfo stream : remoteStreams) {
            String clientId = stream.clientId;
            String streamId = stream.streamId;
            if (clientId == null || streamId == null) {
                Logger.warn(LOG_TAG, "bad streams info. client:" + clientId + ", streamId:" + streamId);
                continue;
            }
            if(clientId.equals(userId) && !subscribeLocalStream) {
                continue;
            }

            streamObjects.put(streamId, stream);
        }
        Logger.info(LOG_TAG, "sync subscribe streams. local:" + (remoteSessions.keySet())
                + ", remote:" + streamObjects.keySet());
        Iterator<Map.Entry<String, PeerConnectionSession>> iter = remoteSessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PeerConnectionSession> entry = iter.next();
            String streamId = entry.getKey();
            PeerConnectionSession removeSession = entry.getValue();
            if (!streamObjects.containsKey(streamId)) {
                // Removal through the entry iterator keeps the walk valid over the concurrent map.
                iter.remove();
                String uid = removeSession.getUserId();
                if (volumeReportEnabled) {
                        streamVolumes.remove(uid);
                }
                EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.REMOVE)
                            .setUser(uid)
                            .setRoom(roomId)
                            .setSession(sessionId)
                            .setStreamId(streamId)
                            .setScreen(removeSession.isScreenShare())
                            .build());

                Logger.info(LOG_TAG, "sync subscribe streams. local:" + streamId + " is not in remote.");
                removeSession.stop();
            } else if (removeSession.isIceFailed()) {
                removeSession.reconnect();
            }
        }

        for (String streamId : streamObjects.keySet()) {
            if (!remoteSessions.containsKey(streamId)) {
                String clientId = streamObjects.get(streamId).clientId;
                boolean active = streamObjects.get(streamId).ready;

                // userId must be set, which holds after a JOIN event. Streams that are not ready
                // get no session yet; a later STREAM_ADD creates it.
                if (!userId.equals(clientId) && active) {
                    Logger.info(LOG_TAG, "sync subscribe streams add client:" + clientId + ", stream:" + streamObjects.get(streamId));
                    addPeerSession(streamObjects.get(streamId));
                }

                OnRoomStateChangedEvent.StreamInfo streamInfo = streamObjects.get(streamId);
                // The ADD report is posted for every new stream that is not local, whether or not
                // a session was created above.
                if ( !TextUtils.isEmpty(streamId) && !isLocalStream(streamId) ) {
                    ByteStreamInfo byteStreamInfo = new ByteStreamInfo();
                    byteStreamInfo.clientId = streamInfo.clientId;
                    byteStreamInfo.streamId = streamInfo.streamId;
                    byteStreamInfo.screen = streamInfo.screen;
                    byteStreamInfo.audio = streamInfo.audio;
                    byteStreamInfo.video = streamInfo.video;
                    byteStreamInfo.videoDescriptions  = streamInfo.videoDescriptions;
                    EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType
                    .ADD).setSession(sessionId).setByteStream(byteStreamInfo).build());
                }
            }
        }

        Logger.info(LOG_TAG, "success to sync subscribe streams. local:" + (remoteSessions.keySet())
         + ", remote:" + streamObjects.keySet());
    }

    /**
     * In room mode 1, only role 1 publishes; the incoming stream list itself is only logged.
     */
    private void syncPublishStreams(List<OnRoomStateChangedEvent.StreamInfo> localStreams) {
        if (roomMode == 1 &&
                clientRole != 1){
            Logger.info(LOG_TAG, "current client role:" + clientRole +" is not broadcaster, not sync");
            return;
        }

        Logger.info(LOG_TAG, "sync publish streams:" + localStreams);
        syncPublishLocalSession();
    }

    /**
     * Creates a remote session for a stream from the join-success list, or refreshes and
     * reconnects an existing one. Mute defaults combine the room switch and the remote default:
     * with videoEnabled=true and remoteVideoMuted=false, video starts unmuted. The session starts
     * only in auto-subscribe mode, is stored by stream id, and then its initial attributes are
     * reported.
     */
    private void addPeerSession(OnRoomStateChangedEvent.StreamInfo streamPeerInfo) {
        String streamId = streamPeerInfo.streamId;
        String clientId = streamPeerInfo.clientId;

        // Our own local or screen stream is skipped unless subscribeLocalStream is on.
        if (isLocalStream(streamId)) {
            Logger.warn(LOG_TAG, "receive local stream:" + streamId + ", subscribe:" + subscribeLocalStream);
            if(!subscribeLocalStream) {
                return;
            }
        }

        PeerConnectionSession session = remoteSessions.get(streamId);
        if (session == null) {
            Logger.info(LOG_TAG, "PeerConnectionSession create reason: onAddStream, stream:" + streamId );
            session = new PeerConnectionSession(factory, clientId, roomId, sessionId);
            session.applyStreamInfoDetail(streamPeerInfo, videoEnabled);
            session.setListener(MediaManager.this);
            session.muteRemoteVideo(!videoEnabled || remoteVideoMuted);
            session.muteRemoteAudio(!audioEnabled || remoteAudioMuted);
            session.setAutoSubscribe(autoSubscribe);

            VideoSinkInfo sinkInfo = new VideoSinkInfo(false);
            sinkInfo.setStartTime(System.currentTimeMillis());
            sinkInfo.setUserId(clientId);
            sinkInfo.setStreamId(streamId);
            sinkInfo.setScreen(streamPeerInfo.screen);
            session.setFrameListener(sinkInfo);

            if (volumeReportEnabled) {
                session.enableVolumeIndicator(volumeIntervalMs);
                streamVolumes.put(clientId, 0);
            }
            if (autoSubscribe) {
                session.start();
            }

            remoteSessions.put(streamId, session);

            applyEngineChange(clientId, streamId, streamPeerInfo.attributes);
        } else {
            session.applyStreamInfoDetail(streamPeerInfo, true);
            session.reconnect();
        }
    }

    /**
     * Manual subscription is refused in auto mode or outside a room, with a SUBSCRIBED report
     * carrying the reason. For a known remote stream, only the requested quality is updated. An
     * unknown stream id is reported as not found only when it is our own local stream; otherwise
     * it is only logged.
     */
    public void subscribeStream(String streamId, SubConfigInfo options) {
            if (autoSubscribe) {
                SubscribeState state = SubscribeState.SUBSCRIBE_STATE_FAILED_AUTO_MODE;
                Logger.info(LOG_TAG, "SubscribeStream Failed: " + state);
                EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED)
                        .setStreamId(streamId)
                        .setSession(sessionId)
                        .setSubscribeState(state)
                        .setSubConfigInfo(options)
                        .build());
                return;
            }

            if (state != RoomState.IN_ROOM) {
                SubscribeState state = SubscribeState.SUBSCRIBE_STATE_FAILED_NOT_IN_ROOM;
                Logger.info(LOG_TAG, "SubscribeStream Failed: " + state);
                EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED)
                        .setStreamId(streamId)
                        .setSession(sessionId)
                        .setSubscribeState(state)
                        .setSubConfigInfo(options)
                        .build());
                return;
            }
            PeerConnectionSession session = remoteSessions.get(streamId);
            if (session == null) {
                // local stream
                SubscribeState  state = SubscribeState.SUBSCRIBE_STATE_FAILED_STREAM_NOT_FOUND;
                Logger.info(LOG_TAG, "SubscribeStream Failed: " + state);
                if (localSession != null && streamId.equals(localSession.getStreamId())) {
                    EventDispatcher.post(StreamStateChangedReportEvent.builder(StreamStateChangedReportEvent.StreamStateType.SUBSCRIBED)
                            .setStreamId(streamId)
                            .setSession(sessionId)
                            .setSubscribeState(state)
                            .setSubConfigInfo(options)
                            .build());
                }
            } else {
                session.updateSubscribeQuality(options);
            }

    }


    /**
     * Ignored in auto mode. The session is stopped but kept in remoteSessions under its stream id.
     */
    public void unsubscribeStream(String streamId) {

            if (autoSubscribe) {
                SubscribeState  state = SubscribeState.SUBSCRIBE_STATE_FAILED_AUTO_MODE;
                Logger.info(LOG_TAG, "UnSubscribe Stream Failed: " + state);
                return;
            }
            PeerConnectionSession stream = remoteSessions.get(streamId);
            if (stream != null) {
                Logger.info(LOG_TAG, "PeerConnectionSession unSubscribe, streamId: " + streamId);
                stream.stop();
            }

    }

    /**
     * Creates a session for a STREAM_ADD event, or refreshes and restarts an existing one;
     * subscribe options from the event are applied in both cases. A matching registered canvas is
     * bound and its EGL setup is started. Our own local stream is always started and never gets
     * the auto-subscribe flag; other streams start only in auto mode.
     */
    private void addStreamSession(OnStreamStateChangedEvent event) {

            if (!subscribeLocalStream) {
                if (localSession != null && isLocalStream(event.streamId)) {
                    Logger.warn(LOG_TAG, "receive stream id:" + event.streamId + " is local stream id");
                    return;
                }
            } else {
                // Tags our own subscribed stream with a distinct client id, so u1 becomes u1_self.
                // findSession maps the bare own uid to localSession, so the suffix keeps this
                // session and its canvas or volume entries apart.
                if (localSession != null && event.streamId.equals(localSession.getStreamId()) ) {
                    Logger.warn(LOG_TAG, "receive stream id:" + event.streamId + " is local stream id");
                    event.clientId += "_self";
                }
            }


            PeerConnectionSession session = remoteSessions.get(event.streamId);
            if (session == null) {
                Logger.info(LOG_TAG, "PeerConnectionSession create reason: onAddStream, stream:" + event);
                session = new PeerConnectionSession(factory, event.clientId, roomId, sessionId);
                VideoCanvas videoCanvas = canvasRegistry.get(event.clientId, event.screen);

                VideoSinkInfo videoSinkInfo = new VideoSinkInfo(false);
                videoSinkInfo.setStartTime(System.currentTimeMillis());
                session.setFrameListener(videoSinkInfo);
                videoSinkInfo.setUserId(event.clientId);
                videoSinkInfo.setStreamId(event.streamId);
                videoSinkInfo.setScreen(event.screen);
                if(videoCanvas != null) {
                    videoSinkInfo.setRenderTarget(videoCanvas.view);
                    ThreadManager.runAsync(() -> setupVideoWithRetry(videoCanvas, 0));
                }

                session.applyStreamInfo(event, videoEnabled);
                session.setListener(MediaManager.this);
                session.muteRemoteVideo(!videoEnabled || remoteVideoMuted);
                session.muteRemoteAudio(!audioEnabled || remoteAudioMuted);

                if(!isLocalStream(event.streamId)) {
                    session.setAutoSubscribe(autoSubscribe);
                }

                if (volumeReportEnabled) {
                    session.enableVolumeIndicator(volumeIntervalMs);
                    streamVolumes.put(event.clientId, 0);
                }
                if (autoSubscribe || (isLocalStream(event.streamId))) {
                    session.start();
                }

                remoteSessions.put(event.streamId, session);

                applyEngineChange(event.clientId, event.streamId, event.attributes);
            } else {
                session.applyStreamInfo(event, true);
                session.restart();
            }

            session.setSubscribeOptions(event.videoDescriptions);

    }
    /**
     * Sends {"streamId": id, "attributes": {key: val}} as updateStreamAttributes, and does nothing
     * while no capturer exists. val must be non-null whenever key is non-null. A null key sends
     * empty attributes, and the acknowledgement is ignored.
     */
    private void sendStreamAttributeUpdate(String streamId, String key, Boolean val) {
        if (streamCapturer == null) {
            return;
        }
        JSONObject streamObj = new JSONObject();
        JSONObject attrs = new JSONObject();
        try {
            if (key != null) {
                attrs.put(key, val.booleanValue());
            }
            streamObj.put("streamId", streamId);
            streamObj.put("attributes", attrs);
        } catch (JSONException e) {
            Logger.debugThrowable(LOG_TAG, "failed to build update stream attributes json", e);
            return;
        }

        EventDispatcher.post(SignalingMessage.newBuilder()
                .setSignaling("updateStreamAttributes")
                .setAck((error, content) -> {
                })
                .setMessage(streamObj).setStreamId(streamId)
                .setStreamUser(userId)
                .build());
    }

    /**
     * Sends {"clientId": userId, "attributes": {key: bool}} as updateUserAttributes. The stream id
     * travels only as message metadata and may be null when not publishing.
     */
    private void sendUserAttributeUpdateBool(String streamId, String key, Boolean val) {
        Logger.info(LOG_TAG, "sendUpdateUserAttributes attributeName:" + key + "attributeValue:" + val);
        JSONObject streamObj = new JSONObject();
        JSONObject attrs = new JSONObject();
        try {
            if (key != null) {
                attrs.put(key, val.booleanValue());
            }
            streamObj.put("clientId", userId);
            streamObj.put("attributes", attrs);
        } catch (JSONException e) {
            Logger.debugThrowable(LOG_TAG, "failed to build update stream attributes json", e);
            return;
        }

        EventDispatcher.post(SignalingMessage.newBuilder()
                .setSignaling("updateUserAttributes")
                .setAck((error, content) -> {
                })
                .setMessage(streamObj).setStreamId(streamId)
                .setStreamUser(userId)
                .build());
    }

    /**
     * String-valued variant of sendUserAttributeUpdateBool, used for the role attribute.
     */
    private void sendUserAttributeUpdate(String streamId, String key, String val) {
        Logger.info(LOG_TAG, "sendUpdateUserAttributes attributeName:" + key + "attributeValue:" + val);
        JSONObject streamObj = new JSONObject();
        JSONObject attrs = new JSONObject();
        try {
            if (key != null) {
                attrs.put(key, val);
            }
            streamObj.put("clientId", userId);
            streamObj.put("attributes", attrs);
        } catch (JSONException e) {
            Logger.debugThrowable(LOG_TAG, "failed to build update stream attributes json", e);
            return;
        }

        EventDispatcher.post(SignalingMessage.newBuilder()
                .setSignaling("updateUserAttributes")
                .setAck((error, content) -> {
                })
                .setMessage(streamObj).setStreamId(streamId)
                .setStreamUser(userId)
                .build());
    }


    /**
     * Enabling while publishing posts a synthetic STREAM_ADD for our own stream. It flows through
     * onStreamStateChanged into addStreamSession, which subscribes it under the "_self" client id.
     * Disabling only changes the flag for later events and leaves an existing self session in
     * place.
     */
    public void enableSubscribeLocalStream(boolean enable) {
        Logger.info(LOG_TAG, String.format("enableSubscribeLocalStream enable:%b", enable));
        this.subscribeLocalStream = enable;

        if (enable && userId != null && localSession != null && this.localSession.getStreamId() != null) {
            if (!remoteSessions.containsKey(localSession.getStreamId())) {
                OnStreamStateChangedEvent addEvent = new OnStreamStateChangedEvent(
                        OnStreamStateChangedEvent.StreamChangeType.STREAM_ADD);
                addEvent.streamId = localSession.getStreamId();
                addEvent.clientId = userId;
                addEvent.video = videoEnabled;
                addEvent.audio = audioEnabled;
                addEvent.data = false;
                addEvent.sessionId = sessionId;
                EventDispatcher.post(addEvent);
            }
        }
    }

    @Override
    public void onStatsReport(RTCStatsReport report, String streamId, String clientId) {

        statsCollector.onStatsReport(report, streamId, clientId);

    }

    @Override
    public void onSessionClosed(String eventSessionId, String streamId) {
        statsCollector.resetUserBytes(eventSessionId, streamId);
    }

    /**
     * Builds the factory once on the work thread and blocks the caller until done; a failure is
     * logged and leaves factory null. On later joins, only the "joinRoom" config is sent. SRTP is
     * off unless config has "srtp": true, and the network monitor is always disabled. The stored
     * local-audio switch is applied and the live-mode flag is copied into EngineContext.
     */
    private void initFactory(JSONObject config) {
        Future<?> future = ThreadManager.submitOnWorkThread(() -> {
            if(factory == null) {
                if (DeviceBlacklist.isOpenSlesBlacklisted()){
                    Logger.warn(LOG_TAG, "Current device is in opensles blacklist, will disable opensles when low latency is supported. " +
                            "device module is: " + Build.MODEL);
                    WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
                } else {
                    Logger.warn(LOG_TAG, "Current device is not in opensles blacklist, will enable opensles when low latency is supported. " +
                            "device module is: " + Build.MODEL);
                }

                // The external audio device is built once and only when enabled before this runs.
                if (externalAudioEnabled && externalAudioDevice == null){
                    externalAudioDevice =
                            (JavaExternalAudioDeviceModule) JavaExternalAudioDeviceModule.builder(context)
                                    .setSampleRate(externalSampleRate)
                                    .setRecordChannelNum(externalRecordChannels)
                                    .setPlayoutChannelNum(externalPlayoutChannels)
                                    .setAudioDeviceObserver(audioDeviceObserver)
                                    .createExternalAudioDeviceModule();
                }

                try {

                    sendConfigMessage("joinRoom",
                            config, "signalserver");

                    // Native logging is hooked in only when the factory is first created; release
                    // removes the sink.
                    LoggingExtend.addSink(Logging.Severity.LS_INFO, logSink);

                    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                    boolean srtpEnabled = config.optBoolean("srtp", false);
                    if (!srtpEnabled) {
                        options.disableEncryption = true;
                    }
                    options.disableNetworkMonitor = true;

                    factory = PeerConnectionFactory.builder().setOptions(options)
                            .setHwEncodeContext(eglBase.getEglBaseContext())
                            .setAudioDeviceModule(externalAudioDevice)
                            .createPeerConnectionFactory();
                    factoryCreated = true;

                    factory.enableLocalAudio(localAudioEnabled);
                    EngineContext.liveModeOn = factory.isLiveModeOn();

                } catch (Exception e) {
                    RtcStatsReporter.reportError(ErrorCode.ERROR_ENGINE_START, "create PeerConnectionFactory error : " + e.toString());
                    Logger.error(LOG_TAG,"failed to create PeerConnectionFactory : " + e.toString());
                }
            } else {
                sendConfigMessage("joinRoom",
                        config, "signalserver");
            }
        });
        try {
            future.get();
        } catch (Exception e) {
            Logger.error(LOG_TAG,"failed to init media manager");
        }
    }

    /**
     * A null config is skipped. Otherwise the config is passed as JSON text together with its
     * operation and target type.
     */
    private void sendConfigMessage(String opt, JSONObject config, String type) {
        if (config != null) {
            Logger.debug(LOG_TAG, "set configure to engine :" + config);
            PeerConnectionFactory.onConfigMessage(ConfigMessage.createJsonMessage(opt, config.toString(), type));
        }
    }

    /**
     * Returns 0 before the change is applied on the work thread.
     */
    public int setLocalVideoEnabled(boolean enabled) {

        ThreadManager.runOnWorkThread(() -> applyLocalVideoEnabled(enabled));
        return 0;
    }

    /**
     * No-op when the state is unchanged. With a capturer, it starts capture with default params or
     * stops it, and announces localvideo when publishing. The flag is stored even without a
     * capturer, so startCaptureInternal honours it later.
     */
    private void applyLocalVideoEnabled (boolean enableState ) {

            if (localVideoEnabled != enableState) {
                if (streamCapturer != null) {
                    if (enableState) {
                        CaptureParams params = CaptureConfigs.defaultParams();
                        streamCapturer.startCapture(1, params);
                        } else {
                            streamCapturer.stopCapture();
                        }
                    if (localSession != null) {
                        sendStreamAttributeUpdate(localSession.getStreamId(),
                                LOCAL_VIDEO_KEY, enableState);
                    }
                }
                localVideoEnabled = enableState;
            }
    }

    /**
     * Ignored while audio is disabled room-wide, so disableAudio keeps the microphone off until
     * enableAudio. Returns 0 before the change is applied.
     */
    public int setLocalAudioEnabled(boolean enabled) {

        ThreadManager.runOnWorkThread(() -> {
            if (audioEnabled) {
                applyLocalAudioEnabled(enabled);
            }
        });
        return 0;
    }

    /**
     * No-op when unchanged. With a factory, it toggles the microphone and announces localaudio;
     * without one, the stored flag is applied later in initFactory.
     */
    private void applyLocalAudioEnabled(boolean enableState) {

            if (localAudioEnabled != enableState) {
                if (factory != null) {
                    factory.enableLocalAudio(enableState);
                    if (localSession != null) {
                        sendStreamAttributeUpdate(localSession.getStreamId(),
                                LOCAL_AUDIO_KEY, enableState);
                    }
                }
                localAudioEnabled = enableState;
            }
    }


    /**
     * Rejects every event until a JOIN sets sessionId, and also rejects events from earlier
     * sessions.
     */
    private boolean isCurrentSession(String eventSessionId) {

        if (sessionId == null || !sessionId.equals(eventSessionId)) {
            Logger.info(LOG_TAG, String.format("receive session:%s not equals current:%s", eventSessionId, sessionId));
            return  false;
        }
        return  true;
    }

    private boolean isInRoom(String eventName) {

        if (state != RoomState.IN_ROOM) {
            Logger.info(LOG_TAG, String.format("receive event:%s not in room", eventName));
            return false;
        }

        return  true;
    }

    /**
     * Our own uid always maps to localSession, whatever screenShare says. Other uids match the
     * first remote session with the same user and screen flag, and null yields null.
     */
    private PeerConnectionSession findSession(@Nullable String uid, boolean screenShare) {

        if (uid == null) {
            return  null;
        }
        if (uid.equals(userId)) {
            return  localSession;
        }
        for (Map.Entry<String, PeerConnectionSession> entry : remoteSessions.entrySet()) {
            PeerConnectionSession pcs = entry.getValue();
            if (uid.equals(pcs.getUserId()) && screenShare == pcs.isScreenShare()) {
                return pcs;
            }
        }
        return null;
    }

    /**
     * Does nothing when already publishing or when the role gate in room mode 1 applies. Otherwise
     * it makes sure a capturer exists and is capturing, attaching the registered own canvas view
     * when the capturer is new, and then creates the publishing session.
     */
    private void startPublishLocalSession() {
        ThreadManager.runOnWorkThread(() -> {
            Logger.info(LOG_TAG, "startPublishLocalSession");
            if (this.localSession != null){
                return;
            }
            if (roomMode == 1 &&
                    clientRole != 1){
                Logger.info(LOG_TAG, "current client role:" + clientRole +" is not broadcaster, not sync");
                return;
            }
            if (streamCapturer == null) {
                Logger.info(LOG_TAG, "streamCapturer start");
                streamCapturer = createCapturer();
                startCaptureInternal();
                VideoCanvas videoCanvas = canvasRegistry.get(userId, false);
                if(videoCanvas != null) {
                    attachLocalVideoSink(videoCanvas.view);
                }
            } else {
                if (!cameraStarted) {
                    startCaptureInternal();
                }
            }
            syncPublishLocalSession();
        });
    }

    /**
     * Releases the capturer instead of only stopping it, so the next start builds a new capturer
     * and preview sink.
     */
    private void stopPublishLocalSession() {
        ThreadManager.runOnWorkThread(() -> {
            Logger.info(LOG_TAG, "stopPublishLocalStream");
            if (this.localSession != null){
                Logger.info(LOG_TAG, " LocalSession stop");
                localSession.stop();
                localSession.setListener (null);
                localSession = null;
            }
            if (streamCapturer!= null) {
                Logger.info(LOG_TAG, " StreamCapturer stop");
                streamCapturer.release();
                cameraStarted = false;
                streamCapturer = null;
                videoSinkInfo = null;
            }
        });

    }

    /**
     * Runs on the work thread and uses whatever factory exists. The session is configured and
     * started before the capturer observer is attached, and videoMuted decides whether frames flow
     * at first. Audio playout is then enabled on every remote session. An existing session is only
     * reconnected after an ICE failure.
     */
    private void syncPublishLocalSession() {
        if (this.localSession == null) {
            Logger.info(LOG_TAG, "sync publish streams local session is null");

            localSession = new PeerConnectionSession(factory, userId, roomId,  sessionId);
                localSession.startPublish(videoEnabled, true,false);
                localSession.setVideoConfig(captureParams, captureHeight, captureWidth);
                localSession.muteRemoteAudio(audioMuted);
                localSession.setLocalVideoEnabled(localVideoEnabled);
                localSession.setLocalAudioEnabled(localAudioEnabled);
                localSession.setListener(MediaManager.this);
                localSession.setContext(context);

                if (volumeReportEnabled) {
                    localSession.enableVolumeIndicator(volumeIntervalMs);
                    streamVolumes.put(userId, 0);
                }

                localSession.start();

                if (streamCapturer != null) {
                        localSession.getCapturerObserver();
                        streamCapturer.attachObserver(localSession.getCapturerObserver(), videoMuted);
                }

                for (PeerConnectionSession session : remoteSessions.values()) {
                    session.setAudioPlayout(true);
                }
        } else {
            Logger.info(LOG_TAG, "sync publish streams remote streams not contains local stream");
            if (localSession.isIceFailed()) {
                localSession.reconnect();
            }
        }
    }


    /**
     * Deferred like the other setters, so it applies to role checks made after this task runs.
     */
    public void setRoomMode(int roomMode) {
        ThreadManager.runOnWorkThread(() -> this.roomMode = roomMode);
    }


    /**
     * Stores the mode for applyRenderMode and the local canvas setup, and mirrors the own camera
     * view only for mode 1.
     */
    public void setLocalRenderMode(int renderMode) {

        ThreadManager.runOnWorkThread(() -> {
                this.localRenderMode = renderMode;
                VideoCanvas videoCanvas = canvasRegistry.get(userId, false);
                if (videoCanvas != null) {
                    RenderView view = videoCanvas.view;
                    if (view != null) {
                        if (renderMode == 1) {
                            view.setMirror(true);
                        } else {
                            view.setMirror(false);
                        }
                    }
                }
            }
        );
    }

    /**
     * Must be called while IDLE, and again after every leave, since leaveRoom resets it to true.
     * Sessions still in the map also get the new mode.
     */
    public void setSubscribeStrategy (boolean autoMode) {
        if (state != RoomState.IDLE) {
            Logger.error(LOG_TAG,
                    "SubscribeStrategy set fail. SubscribeStrategy must be set before join room.");
            return;
        }

        this.autoSubscribe = autoMode;
        for (PeerConnectionSession stream : remoteSessions.values()) {
            stream.setAutoSubscribe(autoMode);
        }
    }

    public List<String> getSupportedVideoCodecs() {

        return PeerConnectionFactory.getByteCapabilities().getSupportedVideoCodecs();

    }

    /**
     * Used after a reconnecting join so each remote session re-establishes its subscription.
     */
    private void startAllSessions() {
        for (PeerConnectionSession session : remoteSessions.values()) {
            session.ensureSubscribed();
        }
    }

    /**
     * Only stores the settings; initFactory reads them when it first builds the factory. Always
     * returns true.
     */
    public boolean setExternalAudioDevice(boolean enable, int sampleRate,
                                          int recordChannels, int playoutChannels) {
        Logger.info(LOG_TAG, "setExternalAudioDevice enable: " + enable +
                " sampleRatea: " + sampleRate +
                " recordChannelNum: " + recordChannels +
                " playoutChannelNum: " + playoutChannels);

        externalAudioEnabled = enable;
        externalSampleRate = sampleRate;
        externalRecordChannels = recordChannels;
        externalPlayoutChannels = playoutChannels;

        return true;
    }

    /**
     * Stored for the external audio device built in initFactory, so it must be set before the
     * first join. Always returns true.
     */
    public boolean setAudioDeviceObserver(AudioDeviceObserver observer){
        Logger.info(LOG_TAG, "setAudioDeviceObserver audioDeviceObserver == null : "
                + (observer == null ? "true":"false"));
        audioDeviceObserver = observer;
        return true;
    }

    /**
     * Feeds captured PCM bytes to the external audio device. Returns false when no external device
     * was built.
     */
    public boolean pushAudioFrame(byte[] data, int lengthInByte){
        if (externalAudioDevice != null){
            return externalAudioDevice.pushExternalAudioFrame(data, lengthInByte);
        }else {
            Logger.info(LOG_TAG, "pushExternalAudioFrame, bug external adm is null. ");
            return false;
        }

    }

    /**
     * Reads playout PCM bytes from the external audio device into data. Returns false when none
     * was built.
     */
    public boolean pullAudioFrame(byte[] data, int lengthInByte){
        if (externalAudioDevice != null){
            return externalAudioDevice.pullExternalAudioFrame(data, lengthInByte);
        }else {
            Logger.info(LOG_TAG, "pullExternalAudioFrame, bug external adm is null. ");
            return false;
        }
    }


    /**
     * True when the id matches the camera publishing session or the screen session; a null id is
     * never local.
     */
    private boolean isLocalStream(String stream) {

        boolean isLocal = false;
        if (localSession != null && stream != null) {
            isLocal = stream.equals(localSession.getStreamId());
        }
        if (screenSession != null && stream != null && !isLocal) {
            isLocal = stream.equals(screenSession.getStreamId());
        }
        return isLocal;
    }


    /**
     * Created on first use and dropped by stopScreenShare, after which the next use builds a new
     * one.
     */
    private ScreenCapturer getScreenCapturer() {
        if (screenCapturer == null) {
            screenCapturer = new ScreenCapturer(context);
        }
        return screenCapturer;
    }

    /**
     * Publishing session for screen share: video only, with local audio off, and marked as screen
     * share so findSession and reports tell it apart.
     */
    @Nullable private PeerConnectionSession createLocalScreenSession() {
        Logger.info(LOG_TAG, "create LocalScreenSession");
        PeerConnectionSession session = new PeerConnectionSession(factory, userId, roomId, sessionId);
        session.startPublish(true, false, false);

        session.muteRemoteAudio(false);
        session.muteRemoteVideo(false);
        session.setVideoConfig(captureParams, captureHeight, captureWidth);
        session.setLocalVideoEnabled(true);
        session.setLocalAudioEnabled(false);
        session.setListener(MediaManager.this);
        session.setScreenShare(true);
        session.setContext(this.context);

        return session;
    }

    /**
     * Runs on the UI thread without a work-thread hop. Each call that has a view adds another
     * preview sink to the screen capturer, creating the capturer if needed.
     */
    public void setUpLocalScreen(VideoCanvas videoCanvas){
        if (videoCanvas == null) {
            return;
        }
        ThreadManager.runOnUiThread(() -> {

            canvasRegistry.put(videoCanvas.uid, true,videoCanvas);
            if (videoCanvas.view != null) {
                ScreenCapturer screenCapturer = getScreenCapturer();
                VideoSinkInfo videoSinkInfo = new VideoSinkInfo(true);
                videoSinkInfo.setScreen(true);
                videoSinkInfo.setUserId(videoCanvas.uid);
                videoSinkInfo.setRenderTarget(videoCanvas.view);
                videoSinkInfo.setStartTime(System.currentTimeMillis());
                screenCapturer.addSink(videoSinkInfo.getSink());
            }
            ThreadManager.runAsync(() -> setupVideoWithRetry(videoCanvas, 0));
        });

    }

    /**
     * Skipped by the role gate in room mode 1. Before the room or factory is ready, it only
     * records the request for resumeScreenShare. pendingScreenShare stays true after a start, so a
     * reconnecting join calls this again, and an existing session then only reconnects after an
     * ICE failure.
     */
    public void startScreenShare() {

        if (roomMode == 1 &&
                clientRole != 1){
            return;
        }
        if (state != RoomState.IN_ROOM || factory == null) {
            pendingScreenShare = true;
            return;
        }

        if (screenSession == null) {
            screenSession = createLocalScreenSession();
            if (screenSession != null) {
                screenSession.start();
                ScreenCapturer videoCapturer = getScreenCapturer();
                videoCapturer.setObserver(screenSession.getCapturerObserver());
                videoCapturer.startCapture(1, CaptureConfigs.defaultParams());
            }
        } else {
            if (screenSession.isIceFailed()) {
                screenSession.reconnect();
            }
        }
    }

    /**
     * Replays a recorded screen-share request after a join succeeds, under the same role gate as
     * startScreenShare.
     */
    public void resumeScreenShare() {

        if (roomMode == 1 &&
                clientRole != 1){
            return;
        }
        if (pendingScreenShare) {
            startScreenShare();
        }
    }

    /**
     * Needs a screen capturer, created by setUpLocalScreen or startScreenShare; returns false
     * without one or with a null sink.
     */
    public boolean setScreenSink(VideoFrameSink screenSink) {
        if (screenCapturer == null || screenSink == null) {
            return false;
        }
        screenCapturer.setFrameSink(screenSink);
        return true;
    }

    /**
     * Clears the pending request so a later join does not restart sharing, then stops and drops
     * both the session and the capturer.
     */
    public void stopScreenShare() {
        pendingScreenShare = false;

        if (screenSession != null) {
            screenSession.stop();
            screenSession = null;
        }

        if (screenCapturer != null) {
            screenCapturer.stopCapture();
            screenCapturer = null;
        }
    }

    /**
     * Requires the factory to have been created and the mixer to exist; returns -1 otherwise, or
     * the mixer's own result.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (!factoryCreated) {
            Logger.error(LOG_TAG, "startAudioMixing can not start. ");
            return -1;
        }

        return audioMixer != null ? audioMixer.startAudioMixing(filePath, loopback, replace, cycle) :
                -1;
    }
    /**
     * The mixer call's result is not used; 0 only means the mixer existed.
     */
    public int stopAudioMixing() {

        if (audioMixer != null) {
            audioMixer.stopAudioMixing();
            return 0;
        } else {
            return -1;
        }
    }
    /**
     * The wrappers from here to setAudioMixingPosition return the mixer's result, or -1 before the
     * first successful join or after release.
     */
    public int pauseAudioMixing() {
        return audioMixer != null ?
                audioMixer.pauseAudioMixing() :
                -1;
    }
    public int resumeAudioMixing() {

        return audioMixer != null ?
                audioMixer.resumeAudioMixing() :
                -1;
    }
    public int adjustAudioMixingVolume(int volume) {
        return audioMixer != null ?
                audioMixer.adjustAudioMixingVolume(volume) :
                -1;
    }
    public int adjustAudioMixingPlayoutVolume(int volume) {
        return audioMixer != null ?
                audioMixer.adjustAudioMixingPlayoutVolume(volume) :
                -1;
    }
    public int adjustAudioMixingPublishVolume(int volume) {
        return audioMixer != null ?
                audioMixer.adjustAudioMixingPublishVolume(volume) :
                -1;
    }
    public int getAudioMixingDuration() {
        return audioMixer != null ?
                audioMixer.getAudioMixingDuration() :
                -1;
    }
    public int getAudioMixingPosition() {
        return audioMixer != null ?
                audioMixer.getAudioMixingCurrentPosition() :
                -1;
    }
    public int setAudioMixingPosition(int pos) {
        return audioMixer != null ?
                audioMixer.setAudioMixingPosition(pos) :
                -1;
    }
    /**
     * Like startAudioMixing, this also requires the factory, not just the mixer.
     */
    public int playEffect(int soundId, String filePath, boolean loopback, int pitch, int cycle) {
        if (!factoryCreated) {
            Logger.error(LOG_TAG, "playEffect can not start. ");
            return -1;
        }

        return audioMixer != null ?
                audioMixer.playEffect(soundId, filePath, loopback, pitch, cycle) :
                -1;
    }
    public int preloadEffect(int soundId, String filePath) {
        return audioMixer != null ?
                audioMixer.preloadEffect(soundId, filePath) :
                -1;
    }
    public int getEffectVolume(int soundId) {
        return audioMixer != null ?
                audioMixer.getEffectVolume(soundId):
                -1;
    }
    public int setEffectVolume(int soundId, int volume) {
        return audioMixer != null ?
                audioMixer.setVolumeOfEffect(soundId, volume):
                -1;
    }
    /**
     * The mixer call's result is not used; 0 only means the mixer existed, as in the other
     * all-effects calls below.
     */
    public int setEffectsVolume(int volume) {

        if (audioMixer != null) {
            audioMixer.setEffectsVolume(volume);
            return 0;
        } else {
            return -1;
        }
    }
    public int unloadEffect(int soundId) {
        return audioMixer != null ?
                audioMixer.unloadEffect(soundId):
                -1;
    }
    public int stopEffect(int soundId) {
        return audioMixer != null ?
                audioMixer.stopEffect(soundId):
                -1;
    }
    public int pauseEffect(int soundId) {
        return audioMixer != null ?
                audioMixer.pauseEffect(soundId):
                -1;
    }
    public int resumeEffect(int soundId) {
        return audioMixer != null ?
                audioMixer.resumeEffect(soundId):
                -1;
    }
    public int stopAllEffects() {

        if (audioMixer != null) {
            audioMixer.stopAllEffects();
            return 0;
        } else {
            return -1;
        }
    }
    public int unloadAllEffects() {

        if (audioMixer != null) {
            audioMixer.unloadAllEffects();
            return 0;
        } else {
            return -1;
        }
    }
    public int pauseAllEffects() {

        if (audioMixer != null) {
            audioMixer.pauseAllEffects();
            return 0;
        } else {
            return -1;
        }
    }
    public int resumeAllEffects() {

        if (audioMixer != null) {
            audioMixer.resumeAllEffects();
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Bridges mixer callbacks. Finish events go to the app's ReportSink on the callback thread,
     * with exceptions from the app handler caught and logged. Loopback start/stop is forwarded to
     * the factory on the work thread and dropped while no factory exists.
     */
    public AudioMixObserver audioMixObserver =  new AudioMixObserver() {
        @Override
        public void onAudioMixingFinish() {
            ThreadManager.runOnCallbackThread(() -> {

                ReportSink reportSink = EngineContext.getReportSink();
                try {
                    if (reportSink != null) {
                        reportSink.onAudioMixingFinished();
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG,"Exception in App thread when handler onAudioMixingFinished" +
                            " , e: " + e.getMessage());
                }
            });
        }

        @Override
        public void onAudioEffectFinish(int soundId) {
            ThreadManager.runOnCallbackThread(() -> {

                ReportSink reportSink = EngineContext.getReportSink();

                try {
                    if (reportSink != null) {
                        reportSink.onAudioEffectFinished(soundId);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG,"Exception in App thread when handler onAudioEffectFinished" +
                            " , e: " + e.getMessage());
                }
            });
        }

        @Override
        public void onAudioLoopbackStart() {
            ThreadManager.runOnWorkThread(() -> {
                if (factory != null) {
                    factory.startMixAudioLoopback();
                }
            });
        }

        @Override
        public void onAudioLoopbackFinish() {
            ThreadManager.runOnWorkThread(() -> {
                if (factory != null) {
                    factory.stopMixAudioLoopback();
                }
            });
        }
    };

    /**
     * Returns 0 at once; the volume is applied on the work thread only if a factory exists.
     */
    public int adjustRecordingVolume(final int volume) {
        ThreadManager.runOnWorkThread(() -> {
            if (factory != null)
                factory.adjustRecordingSignalVolume(volume);
        });
        return 0;
    }

    /**
     * Same as adjustRecordingVolume, for the playback signal.
     */
    public int adjustPlaybackVolume(final int volume) {
        ThreadManager.runOnWorkThread(() -> {
            if (factory != null)
                factory.adjustPlaybackSignalVolume(volume);
        });
        return 0;
    }

    public boolean isAutoSubscribe() {
        return autoSubscribe;
    }

    /**
     * Passes the headset state to the factory on the work thread, and drops it while no factory
     * exists.
     */
    public void setHeadsetConnected(final boolean isConnected) {
        ThreadManager.runOnWorkThread(() -> {
            if (factory != null)
                factory.setHeadsetConnectionStatus(isConnected);
        });
    }
}
