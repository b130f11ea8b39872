/*
 * Holds one snapshot of send-side audio statistics, covering encoder settings, echo and gain
 * processing state and packet counters, and serializes them into a JSONObject on top of the
 * parent's output. The constructor marks the object as "audio" and "up". Callers fill the fields,
 * and toJson only copies them, with no checks or derived values.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioUpStats extends MediaDirectionInfo
{
    public long rtt;
    /**
     * bytesSent has no key in toJson, so it can only be read from Java, not from the JSON output.
     */
    public long bytesSent;
    public double fractionLost;
    public double audioLevel;
    public double totalAudioEnergy;
    public long retransmitBitrateBps;
    public double netJitter;
    public long nackCount;
    public double aecDivergentFilterFraction;
    public long echoDelayMedianMs;
    public long echoDelayStdDev;
    public double echoLikelihood;
    public double echoLikelihoodMax;
    public long rateActionCounter;
    public long channelActionCounter;
    public long dtxActionCounter;
    public long fecActionCounter;
    public long frameLengthIncCounter;
    public long frameLengthDecCounter;
    /**
     * These flags are written as JSON booleans, unlike pli_relay in RtcStreamStats, which is
     * turned into 1 or 0.
     */
    public boolean aecEnabled;
    public boolean aecmEnabled;
    public boolean aecmComfortNoiseEnabled;
    public boolean aec3Enabled;
    public boolean agcEnabled;
    public long agcMode;
    public boolean nsEnabled;
    public boolean voiceDetected;
    public double echoReturnLoss;
    public double echoReturnLossEnhancement;
    public long recordSampleRate;
    public long recordChannels;
    public long encInputSampleRate;
    public long encInputChannels;
    public long encSampleRate;
    public long encoderChannels;
    public long encTotalSamples;
    public long encFrameLength;
    public long encTargetBitrateBps;
    public long encBitrateBps;
    public long dtxCount;
    public long packetsSent;
    /**
     * audioLayer is the only reference-typed field here, so it alone can be null.
     */
    public String audioLayer;
    public double totalInputDuration;
    
    public AudioUpStats() {
        this.mediaType = "audio";
        this.direction = "up";
    }
    
    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the parent's object, and any key it shares with the parent is overwritten,
        // because JSONObject.put replaces existing values. A NaN or infinite double makes org.json
        // throw JSONException, which ends the method without a result.
        final JSONObject root = super.toJson();
        root.put("rtt", this.rtt);
        root.put("fraction_lost", this.fractionLost);
        root.put("audio_level", this.audioLevel);
        root.put("total_audio_energy", this.totalAudioEnergy);
        // Key spellings can differ from field names, as with the lowercase "bps" here and in the
        // two encoder bitrate keys. Match the key string, not the field, when reading the output.
        root.put("retransmitBitratebps", this.retransmitBitrateBps);
        root.put("net_jitter", this.netJitter);
        root.put("nackCount", this.nackCount);
        root.put("aecDivergentFilterFraction", this.aecDivergentFilterFraction);
        root.put("echoDelayMedianMs", this.echoDelayMedianMs);
        root.put("echoDelayStdDev", this.echoDelayStdDev);
        root.put("echoLikelihood", this.echoLikelihood);
        root.put("echoLikelihoodMax", this.echoLikelihoodMax);
        root.put("rateActionCounter", this.rateActionCounter);
        root.put("channelActionCounter", this.channelActionCounter);
        root.put("dtxActionCounter", this.dtxActionCounter);
        root.put("fecActionCounter", this.fecActionCounter);
        root.put("frameLengthIncCounter", this.frameLengthIncCounter);
        root.put("frameLengthDecCounter", this.frameLengthDecCounter);
        root.put("aecEnabled", this.aecEnabled);
        root.put("aecmEnabled", this.aecmEnabled);
        root.put("aecmComfortNoiseEnabled", this.aecmComfortNoiseEnabled);
        root.put("aec3Enabled", this.aec3Enabled);
        root.put("agcEnabled", this.agcEnabled);
        root.put("agcMode", this.agcMode);
        root.put("nsEnabled", this.nsEnabled);
        root.put("voiceDetected", this.voiceDetected);
        root.put("echoReturnLoss", this.echoReturnLoss);
        root.put("echoReturnLossEnhancement", this.echoReturnLossEnhancement);
        root.put("recordSampleRate", this.recordSampleRate);
        root.put("recordChannels", this.recordChannels);
        root.put("encInputSampleRate", this.encInputSampleRate);
        root.put("encInputChannels", this.encInputChannels);
        root.put("encSampleRate", this.encSampleRate);
        root.put("encoderChannels", this.encoderChannels);
        root.put("encTotalSamples", this.encTotalSamples);
        root.put("encFrameLength", this.encFrameLength);
        root.put("encTargetBitratebps", this.encTargetBitrateBps);
        root.put("encBitratebps", this.encBitrateBps);
        // "DtxCnt" is also the key AudioDownStats uses for its own DTX counter.
        root.put("DtxCnt", this.dtxCount);
        root.put("packetsSent", this.packetsSent);
        // A null layer puts no key.
        root.put("audioLayer", this.audioLayer);
        root.put("totalInputDuration", this.totalInputDuration);
        return root;
    }
}
