/*
 * Holds one snapshot of receive-side video statistics and turns it into a flat JSONObject for
 * reporting. The statistics run from stall and jitter figures through jitter-buffer, decoder,
 * packet, NACK and FEC counters. The constructor fixes the inherited mediaType and direction to
 * "video" and "down". Callers then assign the public fields directly, and toJson adds one key per
 * written field to the object the superclass builds. No value is computed or checked here beyond
 * what JSONObject itself enforces, except two recovery-rate keys that are written as constants.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and mutable, with no accessors, so any code holding an instance can change
 * a value between toJson calls, and each call reads whatever is current.
 */
public class DownVideoStats extends MediaDirectionInfo {
    public long stallDuration;  //视频渲染卡顿统计时长 in ms
    public int stallCount;  //视频渲染卡顿统计次数
    public int stallCountStrict;  //视频渲染卡顿统计次数，更严格的卡顿判断
    public double netJitter; //jitter 抖动
    public double fractionLost; //丢包率
    public long bytesReceived;
    public long frameRateReceived; //收到数据帧率
    public long frameRateDecoded; //解码输入帧率
    public long frameRateOutput; //解码输出帧率
    public long frameWidth; //视频宽度
    public long frameHeight;//视频高度
    public long pliCount; //视频PLI包数量
    public long codecElapsePerFrame; //视频解码时延
    public long renderDelay; //视频渲染时延
    public long jitterBufferTs; //视频ctsduration
    public long totalDelay;  //最小帧缓冲延迟+渲染延迟+解码延迟

    public long frameBufferDelay; // 缓冲区延时 cts duration+渲染延迟+解码延迟

    public long intervalFramesSeen; // 该时间段内收到的总帧数
    public long intervalFramesReceived; // 接收视频帧数
    public long intervalFramesDecoded; // 解码视频帧数
    public long intervalFramesRendered; // 渲染视频帧数
    public long intervalPacketsReceived; // 收到的packet包数量
    public long intervalFecPacketsReceived; // 收到的fec packet包数量
    public long intervalRecoveredPackets; // 恢复的packet包数量
    public long intervalPacketsInsert; // 插入的packet包数量，重复包和丢包
    public long framesDecoded; // 解码成功保序输出总帧数
    public long iframesJbIn; // jb入i帧数
    public long pframesJbIn; // jb入p帧数
    public long framesSeen; // jb收到帧数
    public long intervalFramesComplete; // jb收到完整帧数
    public long iframesJbOut; // jb出i帧数
    public long pframesJbOut; // jb出p帧数
    public long pframesDecoderIn; // 解码器入p帧数
    public long iframesDecoderIn; // 解码器入i帧数
    public long framesDecodedFailed; // 解码失败帧数
    public long decDelayMs; //解码延迟
    public long playoutDelayMs; //jb延迟
    public long recvRetransmitBitratebps; // 重传码流bitrate
    public long recvFecBitratebps; // Fec码流bitrate
    public long recvMediaBitratebps; // 媒体码流bitrate
    public long packetsReceived; // 已收包数
    public long packetsMediaReceived; // 已收媒体包数
    public long packetsFecReceived; // 已收fec包数
    public long packetsRetransmitReceived; // 已收重传包数
    public long packetsDisorderReceived; // 已收乱序包数
    public long nackListSize; // NACK缓存区大小
    public long nackListMax; // NACK缓存区max
    public long frameRateDecoderInput; // 解码输入帧率
    public long renderStallTimes; // 视频卡顿次数
    public long lostRateBeforeNack; // NACK恢复之前丢包率
    public long longTimeLostRate; // 长连续丢包率
    public double disorderRate; // 乱序率
    public long disorderSeqnoMax; // 乱序最大包序差值
    public long consecutiveLostMax; // 连续丢包最大连零
    public long consecutiveLostTimes; // 连续丢包次数
    public double fecUsageRate; // 使用FEC恢复媒体包的比率
    public long recoveryMatrixFailedCount; // FEC组恢复失败次数
    public long sliCount; // sli包数量
    public long nackCount; // NACK包数量
    public long firCount; // fir包数量
    public long frameListNums;  // 视频帧列表大小，
    public long packetBufferNums;  // 视频视频包列表大小
    public long downVideoRtt; // 视频rtt
    public long totalRttMs;  //rtt
    public long e2eDelayMs; // end-to-end端到端延时

    public String codecName; //视频解码器
    public String codecImplementationName; //视频解码器
    public long rtpPayloadType;

    public long mediaPayloadType;


    /**
     * super() runs before the two assignments, so these labels replace whatever the base
     * constructor leaves in mediaType and direction.
     */
    public DownVideoStats() {
        super();
        this.mediaType = "video";
        this.direction = "down";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("stall_count", stallCount);
        obj.put("stall_count_strict", stallCountStrict);
        obj.put("stall_duration", stallDuration);
        // put(String, double) throws JSONException for NaN or infinite values, so a NaN netJitter,
        // fractionLost, disorderRate or fecUsageRate aborts the whole call; that is where the
        // declared exception comes from.
        obj.put("net_jitter", netJitter);
        obj.put("fraction_lost", fractionLost);
        obj.put("frame_rate_received", frameRateReceived);
        obj.put("frame_rate_decoded", frameRateDecoded);
        obj.put("frame_rate_output", frameRateOutput);
        obj.put("frame_size_width", frameWidth);
        obj.put("frame_size_height", frameHeight);
        obj.put("pli_count", pliCount);
        // Neither key reads a field: every snapshot reports recover_rate_nack as 1.0 and
        // recover_rate_fec as 0, whatever intervalRecoveredPackets or fecUsageRate hold. The cast
        // makes the first a double, while the second goes in as an int.
        obj.put("recover_rate_nack", (double)1);
        obj.put("recover_rate_fec", 0);
        obj.put("codec_elapse_per_frame", codecElapsePerFrame);
        obj.put("render_delay", renderDelay);
        obj.put("jitterbuffer_ts", jitterBufferTs);
        obj.put("total_delay", totalDelay);
        //ext
        obj.put("intervalFramesSeen",intervalFramesSeen);
        // From here most keys are camelCase copies of field names, unlike the snake_case keys
        // above; the literal strings define the output format, so renaming a field leaves its key
        // unchanged.
        obj.put("intervalFramesReceived",intervalFramesReceived);
        obj.put("intervalFramesDecoded",intervalFramesDecoded);
        obj.put("intervalFramesRendered",intervalFramesRendered);
        obj.put("intervalPacketsReceived",intervalPacketsReceived);
        obj.put("intervalFecPacketsReceived",intervalFecPacketsReceived);
        obj.put("intervalRecoveredPackets",intervalRecoveredPackets);
        obj.put("intervalPacketsInsert",intervalPacketsInsert);
        obj.put("framesDecoded",framesDecoded);
        obj.put("iframesJbIn",iframesJbIn);
        obj.put("pframesJbIn",pframesJbIn);
        obj.put("framesSeen",framesSeen);
        obj.put("intervalFramesComplete",intervalFramesComplete);
        obj.put("iframesJbOut",iframesJbOut);
        obj.put("pframesJbOut",pframesJbOut);
        obj.put("pframesDecoderIn",pframesDecoderIn);
        obj.put("iframesDecoderIn",iframesDecoderIn);
        obj.put("framesDecodedFailed",framesDecodedFailed);
        obj.put("decDelayMs",decDelayMs);
        obj.put("playoutDelayMs",playoutDelayMs);
        obj.put("recvRetransmitBitratebps",recvRetransmitBitratebps);
        obj.put("recvFecBitratebps",recvFecBitratebps);
        obj.put("recvMediaBitratebps",recvMediaBitratebps);
        obj.put("packetsReceived",packetsReceived);
        obj.put("packetsMediaReceived",packetsMediaReceived);
        obj.put("packetsFecReceived",packetsFecReceived);
        obj.put("packetsRetransmitReceived",packetsRetransmitReceived);
        obj.put("packetsDisorderReceived",packetsDisorderReceived);
        obj.put("nackListSize",nackListSize);
        obj.put("nackListMax",nackListMax);
        // Snake_case keys also appear inside this block: here and for sli_count, fir_count,
        // down_video_rtt, total_rtt_ms and e2e_delay_ms.
        obj.put("frame_rate_decoder_input",frameRateDecoderInput);
        obj.put("renderStallTimes",renderStallTimes);
        obj.put("lostRateBeforeNack",lostRateBeforeNack);
        obj.put("longTimeLostRate",longTimeLostRate);
        obj.put("disorderRate",disorderRate);
        obj.put("disorderSeqnoMax",disorderSeqnoMax);
        obj.put("consecutiveLostMax",consecutiveLostMax);
        obj.put("consecutiveLostTimes",consecutiveLostTimes);
        obj.put("fecUsageRate",fecUsageRate);
        // The key ends in Failedcount, unlike the field name; JSON keys are case-sensitive, so
        // consumers must use this exact form.
        obj.put("recoveryMatrixFailedcount",recoveryMatrixFailedCount);
        obj.put("sli_count",sliCount);
        obj.put("nackCount",nackCount);
        obj.put("fir_count",firCount);
        obj.put("frameListNums",frameListNums);
        obj.put("packetBufferNums",packetBufferNums);
        obj.put("down_video_rtt", downVideoRtt);
        obj.put("total_rtt_ms", totalRttMs);
        obj.put("e2e_delay_ms", e2eDelayMs);
        // put removes the key when the value is null, so an unset codecName or
        // codecImplementationName is left out of the output rather than written as null.
        obj.put("codecName",codecName);
        obj.put("codecImplementationName",codecImplementationName);
        obj.put("rtpPayloadType",rtpPayloadType);
        obj.put("mediaPayloadType",mediaPayloadType);

        return obj;
    }
}
