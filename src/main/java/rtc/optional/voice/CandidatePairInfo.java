/*
 * Holds one candidate pair's state and STUN ping counters and writes them to JSON under fixed
 * keys. Its local and remote ids hold values of the same kind as the ids CandidateInfo writes, so
 * a reader can join pairs to candidates.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class CandidatePairInfo {
    public String candidatePairId = "";
    public String localCandidateId = "";
    public String remoteCandidateId = "";
    public String candidateState = "";
    /**
     * TransportStatsCollector checks this flag to decide whether this pair's stats also fill the
     * transport summary.
     */
    public boolean bestConnection = false;
    /**
     * Starts true, unlike bestConnection, so a pair whose stats never set it is reported as
     * writable.
     */
    public boolean writableState = true;
    public long sentPingRequestsTotal = 0;
    public long sentPingRequestsBeforeFirstResponse = 0;
    public long sentPingResponses = 0;
    public long recvPingRequests = 0;
    public long recvPingResponses = 0;
    /**
     * org.json's put rejects NaN or infinite doubles with JSONException, which toJson passes on to
     * its caller.
     */
    public double currentRoundTripTime = 0;

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("candidate_pair_id", candidatePairId);
        jsonObject.put("local_candidate_id", localCandidateId);
        jsonObject.put("remote_candidate_id", remoteCandidateId);
        jsonObject.put("candidate_state", candidateState);
        jsonObject.put("bestConnection", bestConnection);
        jsonObject.put("writable_state", writableState);
        jsonObject.put("sent_ping_requests_total", sentPingRequestsTotal);
        jsonObject.put("sent_ping_requests_before_first_response", sentPingRequestsBeforeFirstResponse);
        jsonObject.put("sent_ping_responses", sentPingResponses);
        jsonObject.put("recv_ping_requests", recvPingRequests);
        jsonObject.put("recv_ping_responses", recvPingResponses);
        jsonObject.put("current_round_trip_time", currentRoundTripTime);

        return jsonObject;
    }
}
