// Stand-in for the SDK's voice API server and its upload endpoint (the real ones can't be had here):
// a small HTTP server on 127.0.0.1 that hands out upload tokens, stores uploaded files, registers
// them as voice messages and serves them back. Answers have the shape {"code","message","data"}.
//   GET  /gsdk/media/voice_msg_token          -> data {domain, auth, user_key}; domain = this server
//   POST /upload (Authorization: auth)         -> {"key": stored key}   (the uploader's endpoint)
//   POST /gsdk/media/voice_msg_info  voice_id=key, language_code, region_code -> data {voice_id}
//   GET  /gsdk/media/voice_msg_url?voice_id=   -> data {main_url, backup_url}
//   GET  /voice/<voice id>                     -> the stored bytes
// fail(endpoint, message) makes an endpoint refuse (code 1001 with the message; /upload, /voice/: HTTP 500).
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VoiceApiServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> voices = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> failures = new ConcurrentHashMap<>();

    public VoiceApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/ (the setting the library's base is mapped to). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes the endpoint ("voice_msg_token", "upload", "voice_msg_info", "voice_msg_url", "voice") refuse; null message: answer again. */
    public void fail(String endpoint, String message) {
        if (message == null) {
            failures.remove(endpoint);
        } else {
            failures.put(endpoint, message);
        }
    }

    /** The bytes stored for a voice id, or null. */
    public byte[] voice(String voiceId) {
        String key = voices.get(voiceId);
        return key == null ? null : files.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String failure = failures.get(path.startsWith("/voice/") ? "voice" : endpoint);
        if (failure != null && (endpoint.equals("upload") || path.startsWith("/voice/"))) {
            send(ex, 500, failure.getBytes(StandardCharsets.UTF_8));
        } else if (failure != null) {
            answer(ex, 1001, failure, null);
        } else if (path.equals("/gsdk/media/voice_msg_token")) {
            String auth = UUID.randomUUID().toString();
            tokens.add(auth);
            Map<String, String> data = new HashMap<>();
            data.put("domain", "127.0.0.1:" + server.getAddress().getPort());
            data.put("auth", auth);
            data.put("user_key", UUID.randomUUID().toString());
            answer(ex, 0, "success", data);
        } else if (path.equals("/upload") && "POST".equals(ex.getRequestMethod())) {
            if (!tokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, new byte[0]);
                return;
            }
            String key = "key-" + UUID.randomUUID();
            files.put(key, body);
            Map<String, String> answer = new HashMap<>();
            answer.put("key", key);
            send(ex, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/gsdk/media/voice_msg_info")) {
            String key = params.get("voice_id");
            if (key == null || !files.containsKey(key)) {
                answer(ex, 1002, "no upload with this key", null);
                return;
            }
            String voiceId = "v" + UUID.randomUUID().toString().replace("-", "");
            voices.put(voiceId, key);
            answer(ex, 0, "success", Map.of("voice_id", voiceId));
        } else if (path.equals("/gsdk/media/voice_msg_url")) {
            String voiceId = params.get("voice_id");
            if (voiceId == null || !voices.containsKey(voiceId)) {
                answer(ex, 1003, "voice not found", null);
                return;
            }
            Map<String, String> data = new HashMap<>();
            data.put("main_url", baseUrl() + "voice/" + voiceId);
            data.put("backup_url", "");
            answer(ex, 0, "success", data);
        } else if (path.startsWith("/voice/") && voice(endpoint) != null) {
            send(ex, 200, voice(endpoint));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange ex, int code, String message, Object data) throws IOException {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("data", data);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
