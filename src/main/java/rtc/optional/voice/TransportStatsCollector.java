/*
 * Gathers one connection's transport statistics from a WebRTC stats map and turns them into a
 * single JSON report. Chained setters tag the report with direction, user, stream and session ids.
 * collect sorts stats entries by type into candidates, pairs and transport data, and isComplete
 * reports whether the local, remote and pair lists all have entries. toJson writes everything and
 * then clears. The lists grow across collect calls until a successful toJson, while transportStats
 * is replaced on each collect.
 */
package rtc.optional.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;

public class TransportStatsCollector {
    private static final String TAG = "ByteRtcTransportStats";

    private boolean upstream;
    private String userId;
    private String streamId;
    private String pcSessionId;
    private TransportStats transportStats;
    private List<CandidatePairInfo> candidatePairs = new ArrayList<>();
    private List<CandidateInfo> remoteCandidates = new ArrayList<>();
    private List<CandidateInfo> localCandidates = new ArrayList<>();

    public TransportStatsCollector() {
    }

    public TransportStatsCollector setUpstream(boolean upstream) {
        this.upstream = upstream;
        return this;
    }

    public TransportStatsCollector setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public TransportStatsCollector setStreamId(String streamId) {
        this.streamId = streamId;
        return this;
    }

    public TransportStatsCollector setPcSessionId(String pcSessionId) {
        this.pcSessionId = pcSessionId;
        return this;
    }

    public void collect(Map<String, RTCStats> statsMap) {
        // A new TransportStats each call means the summary comes from this map only, while the
        // candidate lists keep earlier entries.
        transportStats = new TransportStats();
        // 单个transport相关统计
        for (Map.Entry<String, RTCStats> item : statsMap.entrySet()) {
            RTCStats rtc = item.getValue();
            // Entries of any other type are ignored.
            switch (rtc.getType()) {
                case "candidate-pair":
                    CandidatePairInfo info = StatsParser.parseCandidatePair(rtc);
                    candidatePairs.add(info);
                    // If several pairs are marked best, each is passed to the same summary object
                    // in map iteration order.
                    if (info.bestConnection) {
                        StatsParser.fillSelectedPairStats(rtc, transportStats);
                    }
                    break;
                case "local-candidate":
                    localCandidates.add(StatsParser.parseCandidate(rtc));
                    break;
                case "remote-candidate":
                    remoteCandidates.add(StatsParser.parseCandidate(rtc));
                    break;
                case "transport":
                    StatsParser.fillTransportStats(rtc, transportStats);
                    break;
            }
        }
    }

    public boolean isComplete() {
        return !localCandidates.isEmpty()
                && !remoteCandidates.isEmpty()
                && !candidatePairs.isEmpty();
    }

    private void clear() {
        localCandidates.clear();
        remoteCandidates.clear();
        candidatePairs.clear();
        transportStats = null;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray candidates = new JSONArray();
            JSONArray pairs = new JSONArray();
            // add candidates
            for (CandidateInfo info : localCandidates) {
                candidates.put(info.toJson());
            }
            for (CandidateInfo info : remoteCandidates) {
                candidates.put(info.toJson());
            }
            // add candidate pairs
            for (CandidatePairInfo info : candidatePairs) {
                pairs.put(info.toJson());
            }

            jsonObject.put("stream_user_id", userId);
            jsonObject.put("pc_session_id", pcSessionId);
            jsonObject.put("stream_id", streamId);
            // Written as "down" unless setUpstream(true) was called.
            jsonObject.put("direction", upstream ? "up" : "down");
            jsonObject.put("candidates_info", candidates);
            jsonObject.put("candidate_pairs_info", pairs);

            if (transportStats != null) {
                // Skipped when no collect has run since the last clear, because clear sets
                // transportStats to null.
                transportStats.mergeJson(jsonObject);
            }
            // Reached only if building succeeds. On JSONException, the lists are kept and the
            // partly filled object is still returned.
            clear();
        } catch (JSONException e) {
            Logger.log(TAG, "build transport info failed.", e);
        }

        return jsonObject;
    }
}
