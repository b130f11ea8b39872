/*
 * Holds one network candidate's fields and serializes them into a flat JSON object. The local
 * flag, fixed at construction, decides whether the id is written as local_candidate_id or
 * remote_candidate_id.
 */
package rtc.optional.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class CandidateInfo {
    /**
     * Fields start as empty strings or zero, so toJson writes every key even when nothing was
     * filled in.
     */
    public String candidateId = "";
    public String candidateIp = "";
    public long port = 0;
    public String protocol = "";
    public String candidateType = "";
    public long priority = 0;
    public String networkType = "";
    public boolean local; //区分是candidate_local中的还是candidate_remote中的candidate

    public CandidateInfo(boolean local) {
        this.local = local;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Only the id key depends on local. This lets entries from both sides share one array and
        // still be told apart by which id key is present.
        if (local) {
            jsonObject.put("local_candidate_id", candidateId);
        } else {
            jsonObject.put("remote_candidate_id", candidateId);
        }
        jsonObject.put("candidate_ip", candidateIp);
        jsonObject.put("port", port);
        jsonObject.put("protocol", protocol);
        jsonObject.put("priority", priority);
        jsonObject.put("candidate_type", candidateType);
        jsonObject.put("networkType", networkType);

        return jsonObject;
    }
}
