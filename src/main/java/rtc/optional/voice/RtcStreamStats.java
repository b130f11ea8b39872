/*
 * Turns each WebRTC stats report into per-stream quality figures. In local mode it parses
 * send-side stats; in remote mode it parses receive-side stats and merges in the stall tracker's
 * counts. Each report updates the one BitrateEstimator from cumulative byte counts, hands the
 * built objects to the ReportSink when one exists, and posts a NetworkQualityEvent graded from RTT
 * (local) or loss (remote). The last parsed bundles stay in localStats and remoteStats for the
 * JSON getters, so a getter must follow at least one onStatsReport in the matching mode.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStatsReport;

public class RtcStreamStats
{
    private static final String TAG = "ByteRtcStreamStats";
    private String streamUserId;
    private String streamId;
    private String pcSessionId;
    private boolean isLocal;
    private int videoLayer;
    private int frameRate;
    private boolean isScreen;
    /**
     * One estimator per instance. Its byte baselines carry from one report to the next and start
     * at zero, so the first report's rate covers the whole cumulative count.
     */
    private BitrateEstimator bandwidthEstimator;
    private StallInfo stallTracker;
    /**
     * Milliseconds between reports, since BitrateEstimator multiplies by 1000 before dividing by
     * it; zero makes every rate 0.
     */
    private long statsInterval;
    private LocalStatsBundle localStats;
    private RemoteStatsBundle remoteStats;
    private int bdfec;
    private boolean pliRelay;
    /**
     * Caches of the last object each getter kind built successfully, shared by the local and
     * remote getters, and returned again when a later build throws.
     */
    private JSONObject videoJson;
    private JSONObject audioJson;
    
    public RtcStreamStats() {
        this.isLocal = false;
        this.bandwidthEstimator = new BitrateEstimator();
        this.stallTracker = new StallInfo();
    }
    
    public RtcStreamStats setStreamUserId(final String uid) {
        this.streamUserId = uid;
        return this;
    }
    
    public RtcStreamStats setStreamId(final String streamId) {
        this.streamId = streamId;
        return this;
    }
    
    public RtcStreamStats setPcSessionId(final String pcSessionId) {
        this.pcSessionId = pcSessionId;
        return this;
    }
    
    public RtcStreamStats setLocal(final boolean local) {
        this.isLocal = local;
        return this;
    }
    
    public RtcStreamStats setVideoLayer(final int layer) {
        this.videoLayer = layer;
        return this;
    }
    
    public RtcStreamStats setFrameRate(final int frameRate) {
        this.frameRate = frameRate;
        return this;
    }
    
    public RtcStreamStats setScreen(final boolean isScreen) {
        this.isScreen = isScreen;
        return this;
    }
    
    /**
     * The frame arrival time goes to the stall tracker; its snapshot feeds the remote stall
     * fields.
     */
    public void setLastFrameTime(final long frameTimeMs) {
        this.stallTracker.recordFrameTime(frameTimeMs);
    }
    
    public RtcStreamStats setBdfec(final int bdfec) {
        this.bdfec = bdfec;
        return this;
    }
    
    public RtcStreamStats setPliRelay(final boolean pliRelay) {
        this.pliRelay = pliRelay;
        return this;
    }
    
    public RtcStreamStats setStatsInterval(final long statsInterval) {
        this.statsInterval = statsInterval;
        return this;
    }
    
    public void onStatsReport(final RTCStatsReport report) {
        if (this.isLocal) {
            this.localStats = this.toLocalStats(report);
            // The local video rate comes from video bytes sent, and the audio rate from audio bytes
            // sent.
            final double localVideoBitrate = this.bandwidthEstimator.updateVideoBitrate(this.statsInterval, this.localStats.video.bytesSent);
            final double localAudioBitrate = this.bandwidthEstimator.updateAudioBitrate(this.statsInterval, this.localStats.audio.bytesSent);
            // Trace: with statsInterval 2000 and bytes rising from 100000 to 125600, the delta of
            // 25600 gives 25600 × 8 × 1000 / 1024 / 2000 = 100 kbit/s, and a count lower than last
            // time gives 0. Rates are narrowed to float and the interval to int for the sink.
            this.reportLocalStats((int)this.statsInterval, this.localStats, (float)localVideoBitrate, (float)localAudioBitrate);
            // The RTT event is posted even when reportLocalStats found no sink, since it bypasses
            // that null check.
            this.sendRttEvent(this.localStats.audio.rtt);
        }
        else {
            this.remoteStats = this.toRemoteStats(report);
            // Remote mode reuses the same estimator slots: video bytes received go in the video
            // slot and audio bytes received go in the audio slot.
            final double remoteVideoBitrate = this.bandwidthEstimator.updateVideoBitrate(this.statsInterval, this.remoteStats.video.bytesReceived);
            final double remoteAudioBitrate = this.bandwidthEstimator.updateAudioBitrate(this.statsInterval, this.remoteStats.audio.bytesReceived);
            this.reportRemoteStats((int)this.statsInterval, this.remoteStats, (float)remoteVideoBitrate, (float)remoteAudioBitrate);
            // Only the audio loss fraction is graded; video loss goes into the report but raises
            // no event.
            this.sendLossEvent(this.remoteStats.audio.fractionLost);
        }
    }
    
    private LocalStatsBundle toLocalStats(final RTCStatsReport report) {
        return StatsParser.parseLocal(report);
    }
    
    private RemoteStatsBundle toRemoteStats(final RTCStatsReport report) {
        final RemoteStatsBundle remoteStats = StatsParser.parseRemote(report);
        // Each remote report takes a fresh snapshot and overwrites the parser's video stall
        // values: longStallCount becomes stallCount, shortStallCount becomes stallCountStrict and
        // stallTimeMs becomes stallDuration.
        final StallInfo info = this.stallTracker.snapshot();
        remoteStats.video.stallCount = info.longStallCount;
        remoteStats.video.stallDuration = info.stallTimeMs;
        remoteStats.video.stallCountStrict = info.shortStallCount;
        return remoteStats;
    }
    
    private void sendRttEvent(final long rtt) {
        final int weakLevel = this.rttLevel(rtt);
        // The grade goes in the second constructor argument with 0 in the third; sendLossEvent
        // fills the opposite slot, so each event carries one grade.
        EventDispatcher.post(new NetworkQualityEvent(this.streamUserId, weakLevel, 0));
    }
    
    private int rttLevel(final long rtt) {
        int weakLevel;
        // Upper bounds are exclusive: 199 ms is level 1, 200 ms is 2, 800 ms is 3, anything from
        // 3500 ms up is 6, and a negative RTT is 1.
        if (rtt < 200L) {
            weakLevel = 1;
        }
        else if (rtt < 800L) {
            weakLevel = 2;
        }
        else if (rtt < 1500L) {
            weakLevel = 3;
        }
        else if (rtt < 2500L) {
            weakLevel = 4;
        }
        else if (rtt < 3500L) {
            weakLevel = 5;
        }
        else {
            weakLevel = 6;
        }
        return weakLevel;
    }
    
    private void sendLossEvent(final double fractionLost) {
        final int weakLevel = this.lossLevel(fractionLost);
        EventDispatcher.post(new NetworkQualityEvent(this.streamUserId, 0, weakLevel));
    }
    
    private int lossLevel(final double fractionLost) {
        int weakLevel;
        // Upper bounds are inclusive: 0.01 is level 1, 0.1 is 2, 0.1001 is 3 and anything above
        // 0.5 is 6. NaN fails every comparison, so it also ends at 6.
        if (fractionLost <= 0.01) {
            weakLevel = 1;
        }
        else if (fractionLost <= 0.1) {
            weakLevel = 2;
        }
        else if (fractionLost <= 0.2) {
            weakLevel = 3;
        }
        else if (fractionLost <= 0.3) {
            weakLevel = 4;
        }
        else if (fractionLost <= 0.5) {
            weakLevel = 5;
        }
        else {
            weakLevel = 6;
        }
        return weakLevel;
    }
    
    /**
     * The LocalAudioStats object goes to onLocalAudioStats and the
     * LocalVideoStats object goes to onLocalVideoStats.
     */
    private void reportLocalStats(final int interval, final LocalStatsBundle localStats, final float videoBitrate, final float audioBitrate) {
        final ReportSink.LocalAudioStats localAudioInfo = this.buildLocalAudioInfo(interval, localStats, audioBitrate);
        final ReportSink.LocalVideoStats localVideoInfo = this.buildLocalVideoInfo(interval, localStats, videoBitrate);
        // The sink is looked up on every report. When it is null, both built objects are dropped;
        // otherwise video is delivered before audio.
        final ReportSink reporter = ReportSinkProvider.getReportSink();
        if (reporter != null) {
            reporter.onLocalVideoStats(localVideoInfo);
            reporter.onLocalAudioStats(localAudioInfo);
        }
    }
    
    private void reportRemoteStats(final int interval, final RemoteStatsBundle remoteStats, final float videoBitrate, final float audioBitrate) {
        final ReportSink.RemoteAudioStats remoteAudioInfo = this.buildRemoteAudioInfo(interval, remoteStats, audioBitrate);
        final ReportSink.RemoteVideoStats remoteVideoInfo = this.buildRemoteVideoInfo(interval, remoteStats, videoBitrate);
        final ReportSink reporter = ReportSinkProvider.getReportSink();
        if (reporter != null) {
            reporter.onRemoteVideoStats(remoteVideoInfo);
            reporter.onRemoteAudioStats(remoteAudioInfo);
        }
    }
    
    private ReportSink.LocalAudioStats buildLocalAudioInfo(final int interval, final LocalStatsBundle localStats, final float bitrate) {
        final ReportSink.LocalAudioStats audioInfo = new ReportSink.LocalAudioStats();
        audioInfo.bitrate = bitrate;
        // Loss rate in percent: a fraction of 0.25 gives 25.
        audioInfo.lossRate = (int)Math.round(localStats.audio.fractionLost * 100);
        audioInfo.statsInterval = interval;
        return audioInfo;
    }
    
    private ReportSink.LocalVideoStats buildLocalVideoInfo(final int interval, final LocalStatsBundle localStats, final float bitrate) {
        final ReportSink.LocalVideoStats videoInfo = new ReportSink.LocalVideoStats();
        videoInfo.bitrate = bitrate;
        // All three frame-rate figures come from the same frameRateSent value, cast to int.
        videoInfo.inputFps = (int)localStats.video.frameRateSent;
        videoInfo.encodeFps = (int)localStats.video.frameRateSent;
        videoInfo.sendFps = (int)localStats.video.frameRateSent;
        videoInfo.statsInterval = interval;
        // The value last passed to setVideoLayer, or 0 if it was never set.
        videoInfo.videoLayer = this.videoLayer;
        return videoInfo;
    }
    
    private ReportSink.RemoteAudioStats buildRemoteAudioInfo(final int interval, final RemoteStatsBundle remoteStats, final float bitrate) {
        final ReportSink.RemoteAudioStats audioInfo = new ReportSink.RemoteAudioStats();
        audioInfo.userId = this.streamUserId;
        audioInfo.bitrate = bitrate;
        // Same percent rounding as the local path: 0.034 becomes 3 and 0.035 becomes 4 through
        // Math.round.
        audioInfo.lossRate = (int)Math.round(remoteStats.audio.fractionLost * 100);
        // Audio stall fields come from the parser, unlike video, whose stall fields are
        // overwritten from the stall tracker.
        audioInfo.stallCount = (int)remoteStats.audio.stallCount;
        audioInfo.stallDuration = (int)remoteStats.audio.stallDuration;
        audioInfo.e2eDelay = remoteStats.audio.e2eDelayMs;
        audioInfo.statsInterval = interval;
        return audioInfo;
    }
    
    private ReportSink.RemoteVideoStats buildRemoteVideoInfo(final int interval, final RemoteStatsBundle remoteStats, final float bitrate) {
        final ReportSink.RemoteVideoStats videoInfo = new ReportSink.RemoteVideoStats();
        videoInfo.userId = this.streamUserId;
        // Width, height and both frame rates are cast to int; receivedFps and renderFps both come
        // from frameRateReceived.
        videoInfo.width = (int)remoteStats.video.frameWidth;
        videoInfo.height = (int)remoteStats.video.frameHeight;
        videoInfo.bitrate = bitrate;
        videoInfo.receivedFps = (int)remoteStats.video.frameRateReceived;
        videoInfo.renderFps = (int)remoteStats.video.frameRateReceived;
        // These stall values were written from the tracker snapshot in toRemoteStats, not by the
        // parser.
        videoInfo.stallCount = remoteStats.video.stallCount;
        videoInfo.stallDuration = (int)remoteStats.video.stallDuration;
        videoInfo.lossRate = (int)Math.round(remoteStats.video.fractionLost * 100);
        videoInfo.e2eDelay = remoteStats.video.e2eDelayMs;
        videoInfo.isScreen = this.isScreen;
        videoInfo.statsInterval = interval;
        return videoInfo;
    }
    
    public JSONObject getLocalVideoJson() {
        try {
            // Before any local onStatsReport, localStats is null and this throws
            // NullPointerException, which the catch does not cover. On JSONException the error is
            // logged and the previously cached videoJson, possibly null, is returned.
            this.videoJson = this.fillVideoJson(this.statsInterval, this.bandwidthEstimator.getVideoBitrate(), this.localStats.video.toJson());
        }
        catch (JSONException e) {
            Logger.error("ByteRtcStreamStats", "build Local Video info failed.", e);
        }
        return this.videoJson;
    }
    
    public JSONObject getRemoteVideoJson() {
        try {
            // Needs a prior remote onStatsReport, because remoteStats is null until then. In
            // remote mode the video slot of the estimator holds the bytes-received rate.
            this.videoJson = this.fillAudioJson(this.statsInterval, this.bandwidthEstimator.getVideoBitrate(), this.remoteStats.video.toJson());
        }
        catch (JSONException e) {
            Logger.error("ByteRtcStreamStats", "build Remote Video info failed.", e);
        }
        return this.videoJson;
    }
    
    public JSONObject getLocalAudioJson() {
        // Audio JSON reports the audio slot of the estimator as its bandwidth.
        try {
            this.audioJson = this.fillAudioJson(this.statsInterval, this.bandwidthEstimator.getAudioBitrate(), this.localStats.audio.toJson());
        }
        catch (JSONException e) {
            Logger.error("ByteRtcStreamStats", "build Local Audio info failed.", e);
        }
        return this.audioJson;
    }
    
    public JSONObject getRemoteAudioJson() {
        try {
            // Shares the audioJson cache with getLocalAudioJson, so a failure here can return an
            // object built by the local getter.
            this.audioJson = this.fillAudioJson(this.statsInterval, this.bandwidthEstimator.getAudioBitrate(), this.remoteStats.audio.toJson());
        }
        catch (JSONException e) {
            Logger.error("ByteRtcStreamStats", "build Remote Audio info failed.", e);
        }
        return this.audioJson;
    }
    
    private JSONObject fillAudioJson(final long interval, final double bw, final JSONObject info) throws JSONException {
        // Adds keys to the object passed in and returns that same object, so the toJson result is
        // extended rather than copied. org.json drops a key whose value is null, so an unset id
        // leaves its key out.
        info.put("stream_user_id", this.streamUserId);
        info.put("stream_id", this.streamId);
        info.put("pc_session_id", this.pcSessionId);
        info.put("stats_interval", interval);
        info.put("bandwidth", bw);
        return info;
    }
    
    private JSONObject fillVideoJson(final long interval, final double bw, final JSONObject info) throws JSONException {
        info.put("stream_user_id", this.streamUserId);
        info.put("stream_id", this.streamId);
        info.put("pc_session_id", this.pcSessionId);
        info.put("bdfec", this.bdfec);
        // Written as 1 or 0 rather than a JSON boolean.
        info.put("pli_relay", this.pliRelay ? 1 : 0);
        info.put("stats_interval", interval);
        info.put("bandwidth", bw);
        return info;
    }
}
