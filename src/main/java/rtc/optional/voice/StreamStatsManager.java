/*
 * Decides on each fillStats call whether a stream adds a transport sample or quality reports,
 * based on the ICE connection state and how many complete samples have been taken. Until ICE is
 * CONNECTED or COMPLETED and at least three samples exist, each call adds at most one sampler JSON
 * object to samples. After that, each call adds the video and then the audio JSON from
 * RtcStreamStats to statsReports: the remote JSON when direction is "down", the local JSON
 * otherwise. Leaving a connected state resets the count, so sampling resumes before reports
 * continue.
 */
package rtc.optional.voice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class StreamStatsManager
{
    public static final String UP_DIRECTION = "up";
    public static final String DOWN_DIRECTION = "down";
    private static final int MIN_CONNECTED_SAMPLES = 3;
    private String direction;
    private PeerConnection.IceConnectionState iceState;
    /**
     * Counts only complete samples taken since the last drop out of a connected state.
     */
    private int sampleCount;
    private TransportStatsCollector sampler;
    private RtcStreamStats streamStats;
    
    public StreamStatsManager() {
        this.direction = "down";
        this.sampleCount = 0;
        this.sampler = new TransportStatsCollector();
        this.streamStats = new RtcStreamStats();
    }
    
    public void setDirection(final String direction) {
        this.direction = direction;
    }
    
    public void setIceState(final PeerConnection.IceConnectionState state) {
        final PeerConnection.IceConnectionState oldState = this.iceState;
        this.iceState = state;
        this.handleIceStateChange(oldState, this.iceState);
    }
    
    private void handleIceStateChange(final PeerConnection.IceConnectionState oldState, final PeerConnection.IceConnectionState newState) {
        // The initial iceState is null, which counts as not connected, so the first state set
        // never resets the count.
        if (this.isConnectedState(oldState) && !this.isConnectedState(newState)) {
            this.sampleCount = 0;
        }
    }
    
    public TransportStatsCollector getSampler() {
        return this.sampler;
    }
    
    public RtcStreamStats getStreamStats() {
        return this.streamStats;
    }
    
    private JSONObject nextSampleStats() {
        // An incomplete sampler adds nothing and leaves the count unchanged.
        if (!this.sampler.isComplete()) {
            return null;
        }
        ++this.sampleCount;
        return this.sampler.toJson();
    }
    
    private JSONObject primaryStats() {
        // Any direction other than exactly "down", including null or "UP", selects the local
        // getters.
        if ("down".equals(this.direction)) {
            return this.streamStats.getRemoteVideoJson();
        }
        return this.streamStats.getLocalVideoJson();
    }
    
    private JSONObject secondaryStats() {
        if ("down".equals(this.direction)) {
            return this.streamStats.getRemoteAudioJson();
        }
        return this.streamStats.getLocalAudioJson();
    }
    
    private boolean isConnectedState(final PeerConnection.IceConnectionState state) {
        return PeerConnection.IceConnectionState.COMPLETED.equals(state) || PeerConnection.IceConnectionState.CONNECTED.equals(state);
    }
    
    /**
     * Due from the third sample on, so samples taken before the connection (such as while ICE is
     * still checking) count too; the count only resets when leaving a connected state.
     */
    private boolean isReportDue() {
        return this.sampleCount >= MIN_CONNECTED_SAMPLES;
    }
    
    public void fillStats(final JSONArray statsReports, final JSONArray samples) {
        // When reporting, no sample is taken that call, so the count stays put and the report
        // repeats while connected.
        if (this.isConnectedState(this.iceState) && this.isReportDue()) {
            // Primary is video and secondary is audio. Either getter can throw if RtcStreamStats
            // has not yet received a report in the matching mode.
            final JSONObject primary = this.primaryStats();
            if (primary != null) {
                statsReports.put(primary);
            }
            final JSONObject secondary = this.secondaryStats();
            if (secondary != null) {
                statsReports.put(secondary);
            }
        }
        else {
            final JSONObject sample = this.nextSampleStats();
            if (sample != null) {
                samples.put(sample);
            }
        }
    }
}
