/*
 * Turns a server URL and socket options into a SignalingSocket. create parses the URL and builds
 * fresh websocket transport options, either from a caller-supplied "websocket" entry in
 * transportOptions or from the URL's scheme, host and port. It then fills in the path and query
 * and passes both option sets to the SignalingSocket constructor. The class holds no state and
 * cannot be instantiated.
 */
package rtc.optional.voice;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates signaling sockets for a server URL ("http[s]://host[:port]") and options.
 */
public final class SignalingSocketFactory {

    public static class Options {
        public boolean secure;
        public boolean forceNew;
        public boolean reconnection = true;
        public String[] transports;
        public String path;
        public int reconnectionAttempts = Integer.MAX_VALUE;
        public long reconnectionDelay = 1000L;
        public Map<String, String> query;
        public Map<String, SocketTransport.Options> transportOptions;
    }

    private SignalingSocketFactory() {}

    /**
     * The websocket transport's options, when given, choose host, port, scheme and DNS mapping;
     * otherwise they come from the URL.
     */
    public static SignalingSocket create(String url, Options opts) throws URISyntaxException {
        URI uri = new URI(url);
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "no host");
        }
        // Only the "websocket" key is consulted. Its fields are copied one by one into a new
        // Options, so setting path and query below never writes into the caller's object.
        SocketTransport.Options given = opts.transportOptions == null ? null : opts.transportOptions.get("websocket");
        SocketTransport.Options t = new SocketTransport.Options();
        if (given != null) {
            t.hostMapping = given.hostMapping;
            t.hostname = given.hostname;
            t.port = given.port;
            t.secure = given.secure;
            t.path = given.path;
            t.webSocketFactory = given.webSocketFactory;
            t.callFactory = given.callFactory;
            t.timestampRequests = given.timestampRequests;
            t.timestampParam = given.timestampParam;
        } else {
            t.secure = opts.secure || "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
            t.hostname = uri.getHost();
            t.port = uri.getPort();
            t.path = opts.path;
        }
        // Given websocket options may carry no path, so the general path option applies; if that
        // is null too, buildUrl falls back to "/socket.io/".
        if (t.path == null) t.path = opts.path;
        // The caller's query map is passed through as is; buildUrl copies it before adding the
        // Engine.IO parameters.
        t.query = opts.query == null ? new HashMap<>() : opts.query;
        return new SignalingSocket(t, opts);
    }
}
