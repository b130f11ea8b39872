/*
 * Holds one snapshot of send-side video statistics and serializes it into one flat JSONObject. The
 * statistics cover capture, encoding, bitrate targets and actuals, packet and FEC counts,
 * congestion estimates and codec switching. The constructor labels the inherited fields "video"
 * and "up". Callers fill the public fields, then toJson copies each into the superclass's object
 * under a fixed key string. Per-layer simulcast data lives in a list of the nested
 * SimulcastStreamStats, whose entries are flattened into the same object under index-prefixed keys
 * rather than nested.
 */
package rtc.optional.voice;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpVideoStats extends MediaDirectionInfo {
    public long rtt; //延迟rtt(单位ms)
    public long bytesSent;
    public long frameRateInput; // < 输入帧率
    public long frameRateSent; // < 发送帧率
    public long frameSizeWidth; // < 视频宽度
    public long frameSizeHeight; // < 视频高度
    public long gopSize; // < GOP大小
    public long pliCount; // < PLI请求次数
    public long codecElapsePerFrame; // < 编码平均时延
    public long keyFrameInterval; // <Keyframe interval
    public double fractionLost; // < 丢包率
    public long intervalPacketsSent; // < 发送numPackets
    public long intervalFecPacketsSent; // < 发送numFecPackets
    public long framesDroppedByCapturer; // < 编码器队列满,抓帧受限导致丢帧

    public long framesDroppedByEncoderQueue; // < 帧队列满,编码前丢帧
    public long framesDroppedByRateLimiter; // < 编码速率受限
    public long framesDroppedByEncoder; // < 帧编码失败

    public long targetMediaBitratebps; // < 目标媒体码流视频、音频、重传码流总和
    public long mediaBitratebps; // < 发送媒体码流视频、音频和重传码流总和
    public long preferredMediaBitratebps;  //最大码流（rebund压缩后） /*preferred bitrate in bit per second*/
    public long adaptReason;  //<clarity sacle reason

    public double netJitter; // < jitter 抖动
    public long capFrames; // < 一段时间抓帧数目
    public long capWidth; // < 当前抓帧宽度
    public long capHeight; // < 当前抓帧高度

    public long encInputFrames; // < 编码输入帧数目
    public long encCfgWidth; // < 编码配置帧宽度
    public long encCfgHeight; // < 编码配置帧高度
    public long encQueueSize; // < 编码队列长度
    public long encodeUsage; // < 编码使用率
    public long encIFrames; // < 总共编出的I帧数目,内部统计
    public long encPFrames; // < 总共编出的P帧数目,内部统计
    public long encIFrameQp; // < 当前I帧平均QP
    public long encPFrameQp; // < 当前P帧平均QP
    public long encReconfiguredTimes; // < 自适应调用次数
    public long hugeFramesSent; // < 超大帧数目
    public long currentGop; // < I,P帧间隔
    public long encIFrameMax; // < I帧Max大小
    public long encIFrameMin; // < I帧Min大小
    public long encPFrameMax; // < P帧Max大小
    public long encPFrameMin; // < P帧Min大小

    public String codecImplementationName; // < 编码名称

    public String codecName;
    public long cpuCores;
    public long originalInputFramerate;
    public long capStallCount;
    public long encInputFrameRate;
    public long encTargetFramerate;

    public long targetEncBitratebps; // < 目标编码码流
    public long encBitratebps; // < 产生编码码流

    public long targetTransmitBitratebps; // < 目标传输码流,媒体+重传+Fec
    public long targetMediaBitrateTotal;  //媒体+重传
    public long targetProtectionBitratebps;
    public long targetPacketizationBitratebps;  //过载

    public long transmitBitratebps; // < 发送码流,媒体+重传+Fec
    public long retransmitBitratebps; // < 重传码流
    public long mediaBitrateSent; // < 媒体码流
    public long fecBitratebps; // < Fec码流
    public long packetizationBitratebps; //<过载

    public long sendQueueSize; // < 发送队列字节
    public long sendQueueMax; // < 发送队列字节max

    public long packetsMediaSent; // < 媒体包
    public long packetsFecSent; // < Fec包,打包发送次数，内部统计
    public long packetsRetransmitSent; // < 重传包
    public double fecRate; // < Fec系数

    public long fecArrayMin; // < 原始包数目[tag_min,tag_max]
    public long fecArrayMax; // < 过保护包数目[tag_min,tag_max]

    public long gccDelayBaseBitratebps;
    public long gccBweIncomingbps;
    public long gccNewBitratebps;
    public long gccDelayBaseNetState;
    public long sendBwe;

    public long nackCount; // < NACK包数量
    public long sliCount; // < sli包数量
    public long firCount; // < fir包数量
    public long netEstCapacity; // < 网络估计网络容量
    public long netEstRtt; // < 网络估计网络RTT
    public long netEstLossRate; // < 网络估计网络丢包率
    public long netEstJitter; // < 网络估计网络抖动
    public long netEstSceneType; // < 网络评估类型
    public long netEstSafeSendbps; // < 网络评估安全网络码流
    public long frameDroppedOnSinkUnwanted; //编码前，sink丢帧原因
    public long frameDroppedOnImproperArrive;
    public long frameDroppedOnUnexpectedRotation;
    public long framesDroppedOnNtpTime;
    public long codecChangeSuccess;  //codec切换状态，成功
    public long codecChangeInvalidName;  //codec切换状态，非法name
    public long codecChangeSameName;   //codec切换状态，同name
    public long codecChangeTimeConsumeMs; //codec切换状态，时延
    public long encodeMaxDelayMs;
    public String roomTargetCodec;
    public String channelTargetCodec;

    /**
     * A plain per-layer record with no key of its own in the output; putFields writes its eight
     * values straight into the parent object.
     */
    public static class SimulcastStreamStats {
        public long ssrc;
        public long width;
        public long height;
        public long maxFramerate;
        public long maxBitratebps;
        public long encFramerate;
        public long encTargetBitratebps;
        public long encBitratebps;

        /**
         * Prefixes each key with "sim" plus the index, so index 2 gives sim2Ssrc, sim2Width and so
         * on. Two entries given the same index would overwrite each other's keys, so each call
         * needs a distinct index.
         */
        public void putFields(JSONObject obj, int index) throws JSONException {
            String prefix = "sim" + index;

            obj.put(prefix + "Ssrc", ssrc);
            obj.put(prefix + "Width", width);
            obj.put(prefix + "Height", height);
            obj.put(prefix + "MaxFramerate", maxFramerate);
            obj.put(prefix + "MaxBitratebps", maxBitratebps);
            obj.put(prefix + "EncFramerate", encFramerate);
            obj.put(prefix + "EncTargetBitratebps", encTargetBitratebps);
            obj.put(prefix + "EncBitratebps", encBitratebps);
        }
    }

    /**
     * May be null: toJson treats null and empty alike and then writes no simulcast keys at all,
     * not even a zero count.
     */
    public List<SimulcastStreamStats> simulcastStreams;

    /**
     * The labels are assigned after super(), so they override any base defaults for mediaType and
     * direction.
     */
    public UpVideoStats() {
        super();
        this.mediaType = "video";
        this.direction = "up";
    }

    /**
     * Declares JSONException because put(String, double) rejects NaN and infinite values, as
     * fractionLost, netJitter or fecRate could hold, and each putFields call can throw in the same
     * way.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();

        // The first block uses the snake_case keys; the camelCase set added after it goes into the
        // same object, so a clash between the two sets keeps the later value.
        obj.put("rtt", rtt);
        obj.put("frame_rate_input", frameRateInput);
        obj.put("frame_rate_sent", frameRateSent);
        obj.put("frame_size_width", frameSizeWidth);
        obj.put("frame_size_height", frameSizeHeight);
        obj.put("gop_size", gopSize);
        obj.put("pli_count", pliCount);
        obj.put("codec_elapse_per_frame", codecElapsePerFrame);
        obj.put("key_frame_interval", keyFrameInterval);
        obj.put("fraction_lost", fractionLost);
        //ext
        obj.put("intervalPacketsSent",intervalPacketsSent);
        obj.put("intervalFecPacketsSent",intervalFecPacketsSent);
        obj.put("framesDroppedByCapturer",framesDroppedByCapturer);
        obj.put("framesDroppedByEncoderQueue",framesDroppedByEncoderQueue);
        obj.put("framesDroppedByRateLimiter",framesDroppedByRateLimiter);
        obj.put("framesDroppedByEncoder",framesDroppedByEncoder);
        obj.put("targetMediaBitratebps",targetMediaBitratebps);
        obj.put("mediaBitratebps",mediaBitratebps);
        obj.put("preferredMediaBitratebps",preferredMediaBitratebps);
        obj.put("adaptReason",adaptReason);
        obj.put("net_jitter", netJitter);
        obj.put("capFrames",capFrames);
        obj.put("capWidth",capWidth);
        // Here, and for encIFrameQP, encPFrameQP, orignal_input_framerate,
        // frameDroppedOnImporperArrive and codecChangeSucess, the key string differs from the
        // field name. The literal is what consumers receive, so editing one side does not change
        // the other.
        obj.put("capHeigh",capHeight);
        obj.put("encInputFrames",encInputFrames);
        obj.put("encCfgWidth",encCfgWidth);
        obj.put("encCfgHeight",encCfgHeight);
        obj.put("encQueueSize",encQueueSize);
        obj.put("encodeUsage",encodeUsage);
        obj.put("encIFrames",encIFrames);
        obj.put("encPFrames",encPFrames);
        obj.put("encIFrameQP",encIFrameQp);
        obj.put("encPFrameQP",encPFrameQp);
        obj.put("encReconfiguredTimes",encReconfiguredTimes);
        obj.put("hugeFramesSent",hugeFramesSent);
        obj.put("currentGop",currentGop);
        obj.put("encIFrameMax",encIFrameMax);
        obj.put("encIFrameMin",encIFrameMin);
        obj.put("encPFrameMax",encPFrameMax);
        obj.put("encPFrameMin",encPFrameMin);
        obj.put("codecImplementationName",codecImplementationName);
        obj.put("codecName",codecName);
        obj.put("cpuCores",cpuCores);
        obj.put("orignal_input_framerate",originalInputFramerate);
        obj.put("cap_stall_count",capStallCount);
        obj.put("encInputFrameRate",encInputFrameRate);
        obj.put("encTargetFramerate",encTargetFramerate);

        obj.put("targetEncBitratebps",targetEncBitratebps);
        obj.put("encBitratebps",encBitratebps);

        obj.put("targetTransmitBitratebps",targetTransmitBitratebps);
        // This key was already written from targetMediaBitratebps; put replaces the mapping, so
        // the output carries targetMediaBitrateTotal under this name.
        obj.put("targetMediaBitratebps",targetMediaBitrateTotal);
        obj.put("targetProtectionBitratebps",targetProtectionBitratebps);
        obj.put("targetPacketizationBitratebps",targetPacketizationBitratebps);

        obj.put("transmitBitratebps",transmitBitratebps);
        obj.put("retransmitBitratebps",retransmitBitratebps);
        // Likewise, "mediaBitratebps" was set from the mediaBitratebps field earlier; this later
        // put leaves mediaBitrateSent as the value in the JSON.
        obj.put("mediaBitratebps",mediaBitrateSent);
        obj.put("fecBitratebps",fecBitratebps);
        obj.put("packetizationBitratebps",packetizationBitratebps);

        obj.put("sendQueueSize",sendQueueSize);
        obj.put("sendQueueMax",sendQueueMax);

        obj.put("packetsMediaSent",packetsMediaSent);
        obj.put("packetsFecSent",packetsFecSent);
        obj.put("packetsRetransmitSent",packetsRetransmitSent);
        // fecRate is a double, so a NaN or infinite value here throws JSONException and no object
        // is returned.
        obj.put("fecRate",fecRate);

        obj.put("fecArrayMin",fecArrayMin);
        obj.put("fecArrayMax",fecArrayMax);

        obj.put("gccDelayBaseBitratebps",gccDelayBaseBitratebps);
        obj.put("gccBweIncomingbps",gccBweIncomingbps);
        obj.put("gccNewBitratebps",gccNewBitratebps);
        obj.put("gccDelayBaseNetState",gccDelayBaseNetState);
        obj.put("sendBwe",sendBwe);

        obj.put("nackCount",nackCount);
        obj.put("sli_count",sliCount);
        obj.put("fir_count",firCount);
        obj.put("netEstCapacity",netEstCapacity);
        obj.put("netEstRtt",netEstRtt);
        obj.put("netEstLossRate",netEstLossRate);
        obj.put("netEstJitter",netEstJitter);
        obj.put("netEstSceneType",netEstSceneType);
        obj.put("netEstSafeSendbps",netEstSafeSendbps);
        obj.put("frameDroppedOnSinkUnwanted",frameDroppedOnSinkUnwanted);
        obj.put("frameDroppedOnImporperArrive",frameDroppedOnImproperArrive);
        obj.put("frameDroppedOnUnexpectedRotation",frameDroppedOnUnexpectedRotation);
        obj.put("framesDroppedOnNtpTime",framesDroppedOnNtpTime);
        obj.put("codecChangeSucess",codecChangeSuccess);
        obj.put("codecChangeInvalidName",codecChangeInvalidName);
        obj.put("codecChangeSameName",codecChangeSameName);
        obj.put("codecChangeTimeConsumeMs",codecChangeTimeConsumeMs);
        obj.put("encodeMaxDelayMs",encodeMaxDelayMs);
        // Null codec strings cause put to remove the key, so these appear only when set.
        obj.put("roomTargetCodec",roomTargetCodec);
        obj.put("channelTargetCodec",channelTargetCodec);

        // Writes the layer count as a number, then each entry with its list position as the index.
        // For two layers the output gains simulcastStreams=2 plus sim0Ssrc through
        // sim1EncBitratebps, and readers use the count to know which prefixes exist.
        if (simulcastStreams != null && simulcastStreams.size() > 0) {
            obj.put("simulcastStreams", simulcastStreams.size());
            for (int i = 0; i < simulcastStreams.size(); ++i) {
                simulcastStreams.get(i).putFields(obj, i);
            }
        }
        return obj;
    }
}
