/*
 * Holds the parts of an outgoing request as plain mutable fields: URL, method, headers, a hostname
 * map in params, body bytes and an opaque tag, with no checks on any of them. Headers live in a
 * single-valued map. getHeaderMultimap derives a new lowercased, case-insensitive multimap from
 * it, and setHeaderMultimap rebuilds it from a multimap by keeping each name's first value.
 */
package rtc.optional.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Setters keep the given map and array by reference without copying.
 */
public final class Request {
    //请求url
    private String url;
    //请求方法
    private String method;
    //请求头
    private Map<String, String> headers;
    //域名到IP的映射，DNS解析时优先使用
    private Map<String, String> params;
    //请求体
    private byte[] body;
    //请求附带的tag
    private Object tag;

    /**
     * 获取URL字符串
     *
     * @return URL字符串
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置URL地址
     * @param url URL字符串
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取HTTP方法
     *
     * @return HTTP方法
     */
    public String getMethod() {
        return method;
    }

    /**
     * 设置HTTP请求方法
     * @param method HTTP请求方法
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * 获取headers对象
     *
     * @return headers对象
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 设置headers对象
     *
     * @param headers headers对象
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Read by WebSocketImpl's DNS lookup as hostname to replacement host or address; null until
     * set.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * 获取请求体
     *
     * @return 请求体字节数组
     */
    public byte [] getBody() {
        return body;
    }

    /**
     * 设置请求体
     *
     * @param body 请求体字节数组
     */
    public void setBody(byte [] body) {
        this.body = body;
    }

    /**
     * 设置这次请求附带携带的Tag
     *
     * @param tag 请求关联tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 获取此次请求附带的Tag
     *
     * @return 请求关联tag
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Returns null rather than a "{ }" string when there are no headers, so toString shows
     * headers=null.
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

    /**
     * Builds a new map on every call, so editing the result leaves headers unchanged; null or
     * empty headers give null, not an empty map.
     */
    public Map<String, List<String>> getHeaderMultimap() {
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        // Each lowercased key maps to the values of its headers, so {"Host":"a","host":"b"} gives
        // host -> [a, b].
        TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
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
     * A non-empty existing map is cleared and refilled in place, so a map given earlier to
     * setHeaders changes too; otherwise a new TreeMap sorted by key is used.
     */
    public void setHeaderMultimap(Map<String, List<String>> headerMultiMap) {
        if (headers == null || headers.isEmpty()) {
            headers = new TreeMap<String, String>();
        } else {
            headers.clear();
        }

        for (Map.Entry<String, List<String>> entry : headerMultiMap.entrySet()) {
            // The list is fetched by the lowercased key, which finds it for any map from
            // getHeaderMultimap and any map with lowercase keys; keys that find nothing are
            // skipped.
            List<String> values = headerMultiMap.get(entry.getKey().toLowerCase(Locale.US));
            if (values == null) {
                continue;
            }

            // Keeps only the first value of each header.
            headers.put(entry.getKey(), values.get(0));
        }
    }

    @Override
    public String toString() {
        // Params are left out of this text.
        return "Request{" +
                "url='" + url + '\'' +
                ", reqMethod='" + method + '\'' +
                ", headers=" + headersToString() +
                ", body=" + (body == null ? "null" : body.toString()) +
                ", tag=" + tag +
                '}';
    }
}
