package rtc.optional.voice;

import java.net.InetAddress;
import java.util.List;

public abstract class WebSocketListener {
    /**
     * 成功握手后回调
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param response [Response] http回应包
     */
    public void onOpen(RtcWebSocket webSocket, Response response) {
    }

    /**
     * Invoked when a text (type `0x1`) message has been received.
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param text [String] 信息内容
     */
    public void onMessage(RtcWebSocket webSocket, String text) {
    }

    /**
     * Invoked when a binary (type `0x2`) message has been received.
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param bytes [byte[]] byte数组格式的信息内容
     */
    public void onMessage(RtcWebSocket webSocket, byte[] bytes) {
    }

    /**
     * 连接正在关闭
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param code [Int] 关闭Code
     * @param reason [String] 关闭原因
     */
    public void onClosing(RtcWebSocket webSocket, int code, String reason) {
    }

    /**
     * 连接已经关闭，不会再有数据传输
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param code [Int] 关闭Code
     * @param reason [String] 关闭原因
     */
    public void onClosed(RtcWebSocket webSocket, int code, String reason) {
    }

    /**
     * 连接中断，或网络错误
     * @param webSocket [RtcWebSocket] 此回调的ws对象
     * @param t [Throwable] 异常信息
     * @param response [Response] 错误回应包（如有）
     */
    public void onFailure(RtcWebSocket webSocket, Throwable t, Response response) {
    }

    /**
     * Receives the list actually returned by the resolver, after any fallback to the system
     * lookup.
     */
    public void onDnsResult(List<InetAddress> ips) {
    }
}
