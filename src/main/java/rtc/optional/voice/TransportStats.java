/*
 * Holds the ping and DTLS handshake counters of one RTP transport in public fields. toJson writes
 * them under fixed report keys, along with a derived ping total. mergeJson folds those keys into
 * another stats object and returns it.
 */
package rtc.optional.voice;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTP transport底层统计.
 */
public class TransportStats {
    /**
     * 收到首个响应前发送的ping请求.
     */
    public long pingRequestsBeforeFirstResponse;

    /**
     * 收到首个响应后发送的ping请求.
     */
    public long pingRequestsSinceFirstResponse;
    /**
     * Raw counters, copied to JSON unchanged.
     */
    public long sentPingResponses;
    public long recvPingRequests;
    public long recvPingResponses;
    public long dtlsClientHellos;
    public long dtlsServerHellos;
    public long dtlsClientKeyExchanges;
    public long dtlsServerKeyExchanges;
    public long dtlsSessionTickets;

    /**
     * When null, these are left out of the JSON rather than written as null.
     */
    public String transportType;
    public String trackId;

    @Override
    public String toString() {
        return ReflectionDumper.toJson(this);
    }

    /**
     * 转化为json.
     * @return json.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("googTrackId", this.trackId);
        // The total is the sum of the two phases. Example: 3 pings before the first response and 7
        // after gives 10.
        json.put("sent_ping_requests_total",
                pingRequestsBeforeFirstResponse + pingRequestsSinceFirstResponse);
        json.put("sent_ping_requests_before_first_response", pingRequestsBeforeFirstResponse);
        json.put("sent_ping_requests_since_first_response", pingRequestsSinceFirstResponse);
        json.put("sent_ping_responses", sentPingResponses);
        json.put("recv_ping_requests", this.recvPingRequests);
        json.put("recv_ping_responses", this.recvPingResponses);
        json.put("dtls_client_hellos", this.dtlsClientHellos);
        json.put("dtls_server_hellos", this.dtlsServerHellos);
        json.put("dtls_clientkey_exchanges", this.dtlsClientKeyExchanges);
        json.put("dtls_serverkey_exchanges", this.dtlsServerKeyExchanges);
        json.put("dtls_session_ticket", this.dtlsSessionTickets);
        json.put("goog_transport_type", this.transportType);
        return json;
    }

    /**
     * 合并json.
     * @param recvJson 匹配json.
     * @return 合并后json.
     */
    public JSONObject mergeJson(JSONObject recvJson) throws JSONException {
        // Changes recvJson in place: every key from toJson overwrites the same key there. Null
        // fields give no key, so an existing googTrackId or goog_transport_type in recvJson is
        // kept.
        JSONObject json = this.toJson();
        Iterator iter = json.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            recvJson.put(key, json.get(key));
        }
        return recvJson;
    }
}
