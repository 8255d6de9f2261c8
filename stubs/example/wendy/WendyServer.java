/*
 * Stand-in for the wendy.example server, which can't be had here: sign-in tickets, the native
 * exchange, status, memory and the call socket under https://wendy.example/wendy/api/, on okhttp's
 * mockwebserver. It listens where the JVM's https.proxyHost and https.proxyPort settings send the
 * app, answers the proxy's CONNECT and then serves TLS with the wendy.example certificate kept in
 * stubs/wendy.example.p12. The voice AI behind the call is not rebuilt: each reply echoes back the
 * audio of the caller's utterance.
 */
package example.wendy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request by method and path, after answering the proxy's CONNECT with a TLS upgrade.
 * The exchange turns an issued ticket into a session cookie, and the status, memory and call
 * routes then accept only that cookie. A call upgrades to a socket handled by Call, which groups
 * loud 60 ms chunks into a turn and, after five quiet chunks, sends a fixed sequence of events
 * whose audio deltas carry that turn back in 200 ms pieces. start must run before the app
 * connects, since it loads the certificate and opens the port.
 */
public final class WendyServer extends Dispatcher {
    private static final int RATE = 24000;
    /** A 60 ms frame is speech when its mean absolute sample is above this. */
    private static final int LOUD = 1000;
    /** Five quiet frames (300 ms) end an utterance. */
    private static final int PAUSE = 5;
    /** Reply audio goes out in deltas of 200 ms. */
    private static final int CHUNK = RATE / 5 * 2;

    /** The settings the status and exchange replies report. */
    public volatile boolean ready = true;
    public volatile double price = 0.08;
    public volatile int maxCallSeconds = 3600, expiresIn = 3600;
    /** What the app sent: the bodies of memory saves and every call-socket message, in order. */
    public final List<JSONObject> saved = new CopyOnWriteArrayList<>();
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The last call's upgrade request and the server's end of its socket. */
    public volatile RecordedRequest callRequest;
    public volatile WebSocket call;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Boolean> tickets = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public void start() throws Exception {
        char[] password = "wendy-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/wendy.example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), true);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(Integer.getInteger("https.proxyPort"));
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** A fresh single-use sign-in link, as the Telegram bot sends it. */
    public String link(boolean startCall) {
        byte[] bytes = new byte[36];
        random.nextBytes(bytes);
        String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tickets.put(ticket, startCall);
        return "https://wendy.example/native/open#ticket=" + ticket;
    }

    /** Every connection begins with the proxy's CONNECT, after which TLS starts. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return peek();
        String cookie = request.getHeader("Cookie");
        boolean known = cookie != null && sessions.contains(cookie);
        try {
            switch (request.getMethod() + " " + request.getPath()) {
                case "POST /wendy/api/native/exchange":
                    return exchange(new JSONObject(request.getBody().readUtf8()).optString("ticket"));
                case "GET /wendy/api/status":
                    if (!known) return json(401, error("unauthorized"));
                    return json(200, new JSONObject().put("ready", ready).put("price_per_minute", price)
                            .put("max_call_seconds", maxCallSeconds).put("voices", new JSONArray()
                                    .put(new JSONObject().put("id", "ara"))
                                    .put(new JSONObject().put("id", "eve"))));
                case "POST /wendy/api/memory":
                    if (!known) return json(401, error("unauthorized"));
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    if (!body.optBoolean("consent")) return json(400, error("consent_required"));
                    saved.add(body);
                    return json(200, new JSONObject().put("saved", true).put("session_id", hex(8))
                            .put("memory_saved", !body.optString("note").isEmpty()));
                case "GET /wendy/api/call":
                    if (!known) return json(401, error("unauthorized"));
                    callRequest = request;
                    return new MockResponse().withWebSocketUpgrade(new Call());
                default:
                    return json(404, error("not_found"));
            }
        } catch (JSONException e) {
            return json(400, error("bad_json"));
        }
    }

    /** An issued, unused ticket opens a session with a new cookie; anything else is refused. */
    private MockResponse exchange(String ticket) throws JSONException {
        Boolean startCall = tickets.remove(ticket);
        if (startCall == null) return json(401, error("invalid_ticket"));
        String cookie = "__Secure-wendy_session=v1." + (1 + random.nextInt(999_999)) + "."
                + System.currentTimeMillis() / 1000 + "." + expiresIn + "." + hex(32);
        sessions.add(cookie);
        return json(200, new JSONObject().put("authenticated", true).put("expires_in", expiresIn)
                .put("start_call", startCall))
                .addHeader("Set-Cookie", cookie + "; Path=/wendy; Max-Age=" + expiresIn
                        + "; Secure; HttpOnly; SameSite=Strict");
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** One call: turns are found by loudness, and each is answered with its own audio. */
    private final class Call extends WebSocketListener {
        private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
        private boolean speaking;
        private int quiet, turn;

        @Override
        public void onOpen(WebSocket socket, Response response) {
            call = socket;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                received.add(message);
                switch (message.optString("type")) {
                    case "start":
                        socket.send(event("wendy.ready").put("input_rate", RATE)
                                .put("output_rate", RATE).toString());
                        break;
                    case "input_audio_buffer.append":
                        listen(socket, Base64.getDecoder().decode(message.getString("audio")));
                        break;
                    case "stop":
                        socket.close(1000, "Done");
                        break;
                    default:
                }
            } catch (JSONException | IllegalArgumentException e) {
                socket.close(1003, "Bad message");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        private void listen(WebSocket socket, byte[] pcm) throws JSONException {
            long sum = 0;
            for (int i = 0; i + 1 < pcm.length; i += 2) sum += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            if (sum / Math.max(1, pcm.length / 2) > LOUD) {
                if (!speaking) socket.send(event("input_audio_buffer.speech_started").toString());
                speaking = true;
                quiet = 0;
                speech.write(pcm, 0, pcm.length);
            } else if (speaking && ++quiet == PAUSE) {
                speaking = false;
                reply(socket, speech.toByteArray());
                speech.reset();
            }
        }

        private void reply(WebSocket socket, byte[] audio) throws JSONException {
            turn++;
            String seconds = String.format(Locale.ROOT, "%.1f", audio.length / 2.0 / RATE);
            String response = "resp_" + turn, item = "item_wendy_" + turn;
            socket.send(event("conversation.item.input_audio_transcription.completed")
                    .put("item_id", "item_user_" + turn).put("transcript", "Реплика длиной " + seconds + " с").toString());
            socket.send(event("response.created").put("response", new JSONObject().put("id", response)).toString());
            for (int offset = 0; offset < audio.length; offset += CHUNK) {
                socket.send(event("response.output_audio.delta").put("response_id", response)
                        .put("item_id", item).put("content_index", 0).put("delta", Base64.getEncoder()
                                .encodeToString(Arrays.copyOfRange(audio, offset, Math.min(audio.length, offset + CHUNK))))
                        .toString());
            }
            socket.send(event("response.output_audio_transcript.done").put("response_id", response)
                    .put("item_id", item).put("transcript", "Повторяю реплику длиной " + seconds + " с").toString());
            socket.send(event("response.done").put("response", new JSONObject().put("id", response)
                    .put("status", "completed")).toString());
        }

        private JSONObject event(String type) throws JSONException {
            return new JSONObject().put("type", type);
        }
    }
}
