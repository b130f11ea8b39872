/*
 * Holds one snapshot of receive-side audio statistics as public fields and turns them into a
 * JSONObject. The constructor sets the inherited mediaType to "audio" and direction to "down".
 * Callers fill the fields directly, then call toJson, which starts from the parent's JSON output
 * and adds one key per serialized field. Nothing here computes, checks or resets the values.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioDownStats extends MediaDirectionInfo
{
    /**
     * bytesReceived and jitterBufferSize get no key in toJson, so they can only be read from Java,
     * never from the JSON output.
     */
    public long bytesReceived;
    public long stallDuration;
    public long stallCount;
    public double netJitter;
    public double fractionLost;
    public long jitterBufferTs;
    public double averageJitterBufferDelayMs;
    public long totalDelay;
    public long jitterBufferSize;
    public double audioLevel;
    public double totalAudioEnergy;
    public long nackCount;
    public long playoutSampleRate;
    public long playoutChannels;
    public long decodingMuted;
    public double totalOutputDuration;
    public long decSampleRate;
    public long decChannels;
    public long decFrameLength;
    public long decDuration;
    public long decOutputSamples;
    public long dtxCount;
    public long jbEmittedCount;
    public long jbFlushCount;
    public long outageSample;
    public long delayEstimateMs;
    public double secondaryDecodedRate;
    public double secondaryDiscardedRate;
    public double accelerateRate;
    public double preemptiveExpandRate;
    public long decodingCtsg;
    public long decodingCtn;
    public long decodingNormal;
    public long decodingPlc;
    public double expandRate;
    public double speechExpandRate;
    public long decodingCng;
    public long decodingPlcCng;
    public long concealedSamples;
    public long concealmentEvents;
    public long totalSamplesReceived;
    public long downAudioRtt;
    public long totalRttMs;
    public long e2eDelayMs;
    
    /**
     * Both values are set before any caller touches the object, so a fresh instance already
     * identifies itself as downstream audio.
     */
    public AudioDownStats() {
        this.mediaType = "audio";
        this.direction = "down";
    }
    
    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the parent's object; a key written below that the parent also wrote replaces
        // the parent's value, because JSONObject.put overwrites. org.json rejects NaN or infinite
        // doubles with JSONException, so one non-finite field such as fractionLost ends the method
        // with no object returned.
        final JSONObject root = super.toJson();
        root.put("stall_duration", this.stallDuration);
        root.put("stall_count", this.stallCount);
        root.put("net_jitter", this.netJitter);
        root.put("fraction_lost", this.fractionLost);
        root.put("jitterbuffer_ts", this.jitterBufferTs);
        root.put("average_jitter_buffer_delay_ms", this.averageJitterBufferDelayMs);
        root.put("total_delay", this.totalDelay);
        root.put("audio_level", this.audioLevel);
        root.put("total_audio_energy", this.totalAudioEnergy);
        // Key names are the output format and mix styles: the keys above are snake_case and most
        // from here on are camelCase. Renaming a field leaves its key unchanged, but editing a key
        // string changes what consumers read.
        root.put("nackCount", this.nackCount);
        root.put("playoutSampleRate", this.playoutSampleRate);
        root.put("playoutChannels", this.playoutChannels);
        root.put("decodingMuted", this.decodingMuted);
        root.put("totalOutputDuration", this.totalOutputDuration);
        root.put("decSampleRate", this.decSampleRate);
        root.put("decChannels", this.decChannels);
        root.put("decFrameLength", this.decFrameLength);
        root.put("decDuration", this.decDuration);
        root.put("decOutputSamples", this.decOutputSamples);
        // dtxCount is written under "DtxCnt", the same key AudioUpStats uses for its own counter.
        root.put("DtxCnt", this.dtxCount);
        root.put("jbEmittedCount", this.jbEmittedCount);
        root.put("jbFlushCount", this.jbFlushCount);
        root.put("outageSample", this.outageSample);
        root.put("delayEstimateMs", this.delayEstimateMs);
        root.put("secondaryDecodedRate", this.secondaryDecodedRate);
        root.put("secondaryDiscardedRate", this.secondaryDiscardedRate);
        root.put("accelerateRate", this.accelerateRate);
        root.put("preemptiveExpandRate", this.preemptiveExpandRate);
        root.put("decodingCTSG", this.decodingCtsg);
        root.put("decodingCTN", this.decodingCtn);
        root.put("decodingNormal", this.decodingNormal);
        root.put("decodingPLC", this.decodingPlc);
        root.put("expandRate", this.expandRate);
        root.put("speechExpandRate", this.speechExpandRate);
        root.put("decodingCNG", this.decodingCng);
        root.put("decodingPLCCNG", this.decodingPlcCng);
        root.put("concealedSamples", this.concealedSamples);
        root.put("concealmentEvents", this.concealmentEvents);
        root.put("totalSamplesReceived", this.totalSamplesReceived);
        root.put("down_audio_rtt", this.downAudioRtt);
        root.put("total_rtt_ms", this.totalRttMs);
        root.put("e2e_delay_ms", this.e2eDelayMs);
        return root;
    }
}
