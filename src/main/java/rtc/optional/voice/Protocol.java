/*
 * Maps the wire names of HTTP protocol versions to enum constants and back: parse matches a name
 * exactly and case-sensitively, and toString returns the same name, so parse(p.toString()) gives p
 * for every constant.
 */
package rtc.optional.voice;

import java.io.IOException;

public enum Protocol {
    UNKNOWN("unknown"),
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1"),
    HTTP_2("h2");

    private final String protocolName;
    Protocol(String protocolName) {
        this.protocolName = protocolName;
    }

    /**
     * 获取协议枚举实例
     * @param protocol 协议名称
     * @return 根据协议名称返回一个枚举实例
     * @throws IOException 协议名称无法识别时抛出
     */
    public static Protocol parse(String protocol) throws IOException {
        // A null name throws NullPointerException here, and "HTTP/1.1" in capitals throws
        // IOException.
        if (protocol.equals(UNKNOWN.protocolName)) return UNKNOWN;
        else if (protocol.equals(HTTP_1_0.protocolName)) return HTTP_1_0;
        else if (protocol.equals(HTTP_1_1.protocolName)) return HTTP_1_1;
        else if (protocol.equals(HTTP_2.protocolName)) return HTTP_2;
        else throw new IOException("Unexpected protocol: " + protocol);
    }

    @Override
    public String toString() {
        return protocolName;
    }
}
