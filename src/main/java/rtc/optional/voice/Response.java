/*
 * Holds the result of an HTTP exchange: the Request that produced it, protocol, status code and
 * message, headers, content type, body bytes, and send and receive times in milliseconds. Every
 * field is set through its own setter, as WebSocketImpl.toResponse does, and nothing validates
 * them. Headers follow the same scheme as Request: one value per name, readable as a fresh
 * lowercased, case-insensitive multimap or rebuilt from one by keeping each name's first value.
 * Success is judged from the status code alone.
 */
package rtc.optional.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Setters store objects by reference; the headers map and body array are not copied.
 */
public final class Response {
    //对应请求
    private Request request;
    //协议
    private Protocol protocol;
    //http状态码
    private int code;
    //状态说明
    private String message;
    //返回头部
    private Map<String, String> headers;
    //mimetype
    private String contentType;
    //返回体
    private byte[] body;
    //请求发送时间戳
    private long sentRequestAtMillis;
    //请求接收时间戳
    private long receivedResponseAtMillis;

    /**
     * 获取变量request
     * @return 与之相应的请求类Request
     */
    public Request getRequest() {
        return request;
    }

    /**
     * 设置request变量
     * @param request 请求实例
     */
    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * 获取变量protocol
     * @return 协议类型
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * 设置protocol变量
     * @param protocol 协议类型
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * 获取返回码
     * @return 返回码
     */
    public int getCode() {
        return code;
    }

    /**
     * 设置返回码
     * @param code 返回码
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 获取返回信息
     * @return 返回信息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 设置返回信息
     * @param message 返回信息
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 获取Header
     * @return Header键值对Map
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 设置Header
     * @param headers Header键值对Map
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * 获取 ContentType
     * @return Body的MIME类型
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 设置 ContentType
     * @param mimeType Body的MIME类型
     */
    public void setContentType(String mimeType) {
        this.contentType = mimeType;
    }

    /**
     * 获取Body的byte[]形式
     * @return Body的byte[]形式
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * 设置Body
     * @param body Body的byte[]形式
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * 获取请求发送时间
     * @return 请求发送时间
     */
    public long getSentRequestAtMillis() {
        // Stays 0 until set; WebSocketImpl fills it from OkHttp's value.
        return sentRequestAtMillis;
    }

    /**
     * 设置请求请求发送时间
     * @param sentRequestAtMillis 请求发送时间
     */
    public void setSentRequestAtMillis(long sentRequestAtMillis) {
        this.sentRequestAtMillis = sentRequestAtMillis;
    }

    /**
     * 获取响应接受时间
     * @return 响应接受时间
     */
    public long getReceivedResponseAtMillis() {
        // Minus getSentRequestAtMillis this gives the round trip, e.g. 1500 - 1200 = 300 ms.
        return receivedResponseAtMillis;
    }

    /**
     * 设置响应接受时间
     * @param receivedResponseAtMillis 响应接受时间
     */
    public void setReceivedResponseAtMillis(long receivedResponseAtMillis) {
        this.receivedResponseAtMillis = receivedResponseAtMillis;
    }

    /**
     * 判断请求是否成功
     * @return 是否成功
     */
    public boolean isSuccessful() {
        // Only exactly 200 counts; 201, 204 or 302 give false, and so does the default 0 of an
        // unset code.
        return code == 200 ? true : false;
    }

    /**
     * 获取header列表
     * @return 以小写key分组的Header的value的List列表
     */
    public Map<String, List<String>> getHeaderMultimap() {
        // A new map is built on each call, so changing it leaves headers untouched; null or empty
        // headers give null instead of an empty map.
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Keys are stored lowercased and compared case-insensitively, so
            // {"Content-Type":"a","content-type":"b"} becomes content-type -> [a, b], and
            // get("CONTENT-TYPE") finds that list.
            String key = entry.getKey().toLowerCase(Locale.US);
            List<String> values = map.get(key);
            if (values == null) {
                values = new ArrayList<String>(2);
                map.put(key, values);
            }

            values.add(entry.getValue());
        }

        return map;
    }

    /**
     * 设置header列表
     * @param headerMultiMap header的key和value的List列表，每个key取第一个值
     */
    public void setHeaderMultimap(Map<String, List<String>> headerMultiMap) {
        // An existing non-empty map is cleared and refilled in place, so a map passed earlier to
        // setHeaders changes too; otherwise a new TreeMap sorted by key is used.
        if (headers == null || headers.isEmpty()) {
            headers = new TreeMap<String, String>();
        } else {
            headers.clear();
        }

        for (Map.Entry<String, List<String>> entry : headerMultiMap.entrySet()) {
            // Fetched by the lowercased key, which succeeds for maps from getHeaderMultimap or
            // with lowercase keys; keys that find nothing are skipped.
            List<String> values = headerMultiMap.get(entry.getKey().toLowerCase(Locale.US));
            if (values == null) {
                continue;
            }

            // Later values are dropped: set-cookie -> [a, b] stores set-cookie -> a.
            headers.put(entry.getKey(), values.get(0));
        }
    }

    /**
     * Returns null with no headers, so toString prints headers=null.
     */
    private String headersToString() {
        Map<String, String> headerMap = getHeaders();
        if (headerMap == null || headerMap.isEmpty()) {
            return null;
        }
        StringBuffer sbuf = new StringBuffer("{ ");
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            sbuf = sbuf.append(entry.getKey()).append(":").append(entry.getValue());
        }
        sbuf.append(" }");
        return sbuf.toString();
    }

    @Override
    public String toString() {
        // The request part uses Request.toString, which omits its params.
        return "Response{" +
                "request=" + request +
                ", protocol=" + protocol +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", headers=" + headersToString() +
                ", body=" + body +
                ", sentRequestAtMillis=" + sentRequestAtMillis +
                ", receivedResponseAtMillis=" + receivedResponseAtMillis +
                '}';
    }
}
