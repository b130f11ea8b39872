/*
 * Adapts an OkHttp WebSocket to RtcWebSocket: Factory creates an unopened instance holding a
 * Request and a WebSocketListener, and open() turns them into an OkHttp request and a new client
 * and starts the connection. A custom Dns resolver replaces hostnames found in the request's
 * params, falls back to the system resolver, and reports the chosen addresses to the listener.
 * OkHttp callbacks reach the listener with this instance as the socket, and their OkHttp responses
 * are converted into this package's Response and Request. The opening flag keeps open() from
 * connecting twice until close() or cancel() clears it, and sentBytes totals the payload sizes
 * passed to send.
 */
package rtc.optional.voice;

import android.util.Log;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.ByteString;

public class WebSocketImpl implements RtcWebSocket {
    private static final String TAG = "WebSocketImpl";
    /**
     * Null until connect() runs; both send methods return false while it is null.
     */
    private WebSocket webSocket = null;
    private Request request = null;
    private WebSocketListener listener = null;
    /**
     * Running total of payload bytes given to send: UTF-8 length for text, array length for
     * binary; nothing resets it.
     */
    private long sentBytes = 0;

    /**
     * Set from connect()'s result in open(); close() clears it, and cancel() clears it only when a
     * socket exists.
     */
    boolean opening = false;

    /**
     * Private so instances come from Factory, which sets request and listener before open() reads
     * them.
     */
    private WebSocketImpl() {
    }

    /**
     * Converts eagerly by reading body bytes into memory; a missing body or a content length of
     * zero or less, such as OkHttp's -1 for an unknown length, leaves content type and body null.
     */
    private Response toResponse(okhttp3.Response okResponse) {
        if (okResponse == null) {
            return null;
        }

        Response response = new Response();
        response.setRequest(toRequest(okResponse.request()));
        response.setCode(okResponse.code());
        response.setMessage(okResponse.message());

        try {
            if (okResponse.body() == null || okResponse.body().contentLength() <= 0) {
                response.setContentType(null);
                response.setBody(null);
            } else {
                response.setContentType(okResponse.body().contentType().toString());
                response.setBody(okResponse.body().bytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            response.setBody(null);
        }

        try {
            // Protocol names outside the enum fall back to UNKNOWN instead of failing the
            // conversion.
            response.setProtocol(Protocol.parse(okResponse.protocol().toString()));
        } catch (IOException e) {
            e.printStackTrace();
            response.setProtocol(Protocol.UNKNOWN);
        }

        response.setSentRequestAtMillis(okResponse.sentRequestAtMillis());
        response.setReceivedResponseAtMillis(okResponse.receivedResponseAtMillis());
        response.setHeaderMultimap(okResponse.headers().toMultimap());

        return response;
    }

    /**
     * Copies the body by writing it into an okio Buffer and reading the bytes back out; bodies of
     * zero or unknown length stay null.
     */
    private Request toRequest(okhttp3.Request okRequest) {
        if (okRequest == null) {
            return null;
        }

        Request request = new Request();
        Buffer buffer = new Buffer();
        try {
            if (okRequest.body() == null || okRequest.body().contentLength() <= 0) {
                request.setBody(null);
            } else {
                okRequest.body().writeTo(buffer);
                request.setBody(buffer.readByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            request.setBody(null);
        }
        request.setHeaderMultimap(okRequest.headers().toMultimap());
        request.setMethod(okRequest.method());
        request.setTag(okRequest.tag());
        request.setUrl(okRequest.url().toString());

        return request;
    }

    /**
     * Builds a new OkHttpClient on each call and starts the handshake through newWebSocket, which
     * returns at once; it always returns true, so connection errors arrive later through the
     * listener's onFailure.
     */
    private boolean connect() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request.getUrl());
        Map<String, String> headerMap = request.getHeaders();
        // getHeaders() must not be null here, since the loop reads it directly.
        for (Map.Entry<String, String> head : headerMap.entrySet()) {
            builder.addHeader(head.getKey(), head.getValue());
        }
        final okhttp3.Request okRequest = builder.build();
        // Read only when OkHttp resolves a host, not when the client is built.
        final Map<String, String> dnsOverrides = request.getParams();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        final WebSocketImpl impl = this;
        clientBuilder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                List<InetAddress> lookup = null;
                try {
                    String override = dnsOverrides.get(hostname);
                    if (override != null && !override.isEmpty()) {
                        lookup = new ArrayList<InetAddress>();
                        // getAllByName resolves the override itself, so it may be an IP literal or
                        // another hostname.
                        lookup.addAll(Arrays.asList(InetAddress.getAllByName(override)));
                    } else {
                        lookup = Dns.SYSTEM.lookup(hostname);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Returning here also swallows any other failure and falls back to the system resolver
                    if (lookup == null) {
                        lookup = Dns.SYSTEM.lookup(hostname);
                    } else if (lookup.isEmpty()) {
                        lookup = Dns.SYSTEM.lookup(hostname);
                    }
                    // The listener gets the final list, after any fallback, before OkHttp uses it;
                    // if the fallback lookup itself throws UnknownHostException, the exception
                    // propagates and this call is skipped.
                    impl.listener.onDnsResult(lookup);
                    return lookup;
                }
            }
        });
        webSocket = clientBuilder.build().newWebSocket(okRequest, new okhttp3.WebSocketListener() {
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                impl.listener.onOpen(impl, toResponse(response));
            }

            public void onMessage(WebSocket webSocket, String text) {
                if (text == null) {
                    return;
                }

                impl.listener.onMessage(impl, text);
            }

            public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (bytes == null) {
                    return;
                }

                impl.listener.onMessage(impl, bytes.toByteArray());
            }

            public void onClosing(WebSocket webSocket, int code, String reason) {
                impl.listener.onClosing(impl, code, reason);
            }

            public void onClosed(WebSocket webSocket, int code, String reason) {
                impl.listener.onClosed(impl, code, reason);
            }

            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                // Errors and other throwables that are not Exceptions never reach the listener.
                if (!(t instanceof Exception)) {
                    return;
                }

                impl.listener.onFailure(impl, t, toResponse(response));
            }
        });
        return true;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public long getSentBytes() {
        return sentBytes;
    }

    @Override
    public boolean open() {
        Log.d(TAG, "ws[" + webSocket + "]open() mIsOpening : " + opening);
        // Connects only while the flag is false; repeated open() calls return true without
        // building another client.
        if (!opening) {
            opening = connect();
        }
        return opening;
    }

    @Override
    public boolean send(String s) {
        Log.d(TAG, "ws[" + webSocket + "]send()  msg: " + s);
        // Null or empty text is refused before the socket is checked, so it never counts toward
        // sentBytes.
        if (null == s || s.isEmpty()) {
            return false;
        }
        if (webSocket == null) {
            return false;
        }
        // Counted before webSocket.send runs, whether or not send accepts the message; "héllo"
        // adds 6 bytes, since é takes two in UTF-8.
        sentBytes += s.getBytes(StandardCharsets.UTF_8).length;

        return webSocket.send(s);
    }

    @Override
    public boolean send(byte[] bytes) {
        // Only null is refused; an empty array is sent and adds 0 bytes.
        if (null == bytes) {
            return false;
        }
        if (webSocket == null) {
            return false;
        }
        sentBytes += bytes.length;
        return webSocket.send(ByteString.of(bytes, 0, bytes.length));
    }

    @Override
    public boolean close(int code, String reason) {
        Log.d(TAG, "ws[" + webSocket + "]close() mIsOpening : " + opening + " reason: " + reason);
        // Does nothing and returns false when not opening; otherwise clears the flag and returns
        // whether the close was sent.
        if (opening) {
            opening = false;

            if (webSocket == null) {
                return false;
            } else {
                // OkHttp's close returns false when the socket is already closing, closed or
                // canceled, and that result is passed on.
                return webSocket.close(code, reason);
            }
        }

        return opening;
    }

    @Override
    public void cancel() {
        // Before open() there is no socket, so the flag is left unchanged.
        if (webSocket == null) {
            return;
        }

        webSocket.cancel();
        opening = false;
    }

    /**
     * Must be set before open(); connect() and every callback read it.
     */
    public void setRequest(Request request) {
        this.request = request;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Each call returns a new, unopened socket; nothing connects until open().
     */
    public static class Factory implements RtcWebSocket.Factory {
        @Override
        public RtcWebSocket create(Request request, WebSocketListener listener) {
            WebSocketImpl websocket = new WebSocketImpl();
            websocket.setRequest(request);
            websocket.setListener(listener);
            return websocket;
        }
    }

}
