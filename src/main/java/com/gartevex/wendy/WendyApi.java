/*
 * Sends JSON requests to the Wendy API paths under ORIGIN through one shared OkHttp client and
 * hands each outcome to a Done callback on the Android main thread. The status, exchange and save
 * methods all go through request, which sets the headers, adds the cookie if one is given,
 * attaches a size-checked POST body and enqueues the call. Each response is read under a size cap
 * and parsed as a JSON object. A successful native exchange must also pass extra checks and yield
 * a valid session cookie. Failures become a Result with code 0 or a null json, and nothing is
 * delivered once the returned Call is cancelled.
 */
package com.gartevex.wendy;

import android.os.Handler;
import android.os.Looper;

import com.gartevex.wendy.core.SessionCookie;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Small OkHttp wrapper for the mobile endpoints. */
public final class WendyApi {
    public static final String ORIGIN = "https://wendy.example";
    public static final String SOCKET = "wss://wendy.example/wendy/api/call";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Redirects and automatic retries are off, so a 3xx response comes back as its own Result and
     * is not followed. callTimeout caps the whole call at 25 s, and pingInterval applies to
     * websocket connections made from this client.
     */
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .pingInterval(15, TimeUnit.SECONDS)
            .build();
    /**
     * Every Done callback is posted through this handler, so results always arrive on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Done { void result(Result result); }

    public static final class Result {
        public final int code;
        public final JSONObject json;
        public final String cookie;
        Result(int code, JSONObject json, String cookie) {
            this.code = code;
            this.json = json;
            this.cookie = cookie;
        }
        /**
         * A 2xx response whose body failed to parse or validate has a null json, so it counts as
         * not ok.
         */
        public boolean ok() { return code >= 200 && code < 300 && json != null; }
    }

    public Call status(String cookie, Done done) {
        // With a null body the builder keeps its default GET method.
        return request("status", null, cookie, done);
    }

    public Call exchange(String ticket, Done done) {
        JSONObject body = new JSONObject();
        try {
            body.put("ticket", ticket);
        } catch (Exception e) {
            // If building the body fails, the caller gets an IllegalArgumentException right away
            // instead of a result through Done.
            throw new IllegalArgumentException();
        }
        // The exchange sends no cookie, and on success its response is what supplies one.
        return request("native/exchange", body, null, done);
    }

    public Call save(JSONObject body, String cookie, Done done) {
        return request("memory", body, cookie, done);
    }

    private Call request(String path, JSONObject body, String cookie, Done done) {
        Request.Builder builder = new Request.Builder()
                .url(ORIGIN + "/wendy/api/" + path)
                .header("Origin", ORIGIN)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store");
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        if (body != null) {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // A body over 250,000 UTF-8 bytes never reaches the network. Done gets a synthetic 413
            // on the main thread and the method returns null, so callers must handle a null Call.
            if (payload.length > 250_000) {
                main.post(() -> done.result(new Result(413, null, null)));
                return null;
            }
            builder.post(RequestBody.create(payload, JSON));
        }

        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // Cancellation is checked before posting and again on the main thread, because the
                // call can be cancelled between the two.
                if (!call.isCanceled()) {
                    main.post(() -> {
                        if (!call.isCanceled()) {
                            done.result(new Result(0, null, null));
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                Result result;
                try (response) {
                    // The body is rejected if it declares more than 262,144 bytes, or if 262,145
                    // bytes can be buffered from a body of unknown length. Only after this bound
                    // is string() called.
                    if (response.body() == null || response.body().contentLength() > 262_144
                            || response.body().source().request(262_145)) {
                        throw new IOException();
                    }
                    JSONObject json = new JSONObject(response.body().string());
                    String freshCookie = null;
                    // A successful exchange must report authenticated with expires_in from 1 to
                    // 3600. Otherwise the thrown IOException ends in a Result that keeps the
                    // status code but has no json and no cookie.
                    if (path.equals("native/exchange") && response.isSuccessful()) {
                        if (!json.optBoolean("authenticated") || json.optInt("expires_in") <= 0
                                || json.optInt("expires_in") > 3600) {
                            throw new IOException();
                        }
                        // SessionCookie.parse throws on any unexpected URL or cookie shape, which
                        // also ends in a json-less Result.
                        freshCookie = SessionCookie.parse(response.request().url().toString(),
                                response.headers("Set-Cookie"));
                    }
                    result = new Result(response.code(), json, freshCookie);
                } catch (Exception notJson) {
                    result = new Result(response.code(), null, null);
                }
                // This copy is effectively final, so the posted lambda can capture it.
                Result delivered = result;
                if (!call.isCanceled()) {
                    main.post(() -> {
                        if (!call.isCanceled()) {
                            done.result(delivered);
                        }
                    });
                }
            }
        });
        return call;
    }
}
