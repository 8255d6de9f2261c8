/*
 * Runs one voice call at a time as a foreground service, driven by the START, STOP, MUTE and ROUTE
 * intents. begin() takes audio focus, communication mode, an output route, a wake lock, native
 * capture and playback and a WebSocket, and end() releases them. Callbacks from the socket and
 * from native audio are reposted to the main handler, tagged with the call id from
 * CallLifecycle.begin(), and dropped unless lifecycle.current(call) still holds, so late events
 * from an ended call cannot touch a newer one. Captured frames go up as base64 append messages,
 * and server events are dispatched in receive(). Call state reaches the UI through the shared
 * model and model.changed().
 */
package com.gartevex.wendy;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import com.gartevex.wendy.core.CallLifecycle;
import com.gartevex.wendy.core.PlaybackLedger;
import com.gartevex.wendy.core.ResponseGate;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class CallService extends Service {
    /**
     * These action strings are the service's intent contract; STOP is also fired by the
     * notification's action button and by its delete intent.
     */
    public static final String START = "com.gartevex.wendy.START";
    public static final String STOP = "com.gartevex.wendy.STOP";
    public static final String ROUTE = "com.gartevex.wendy.ROUTE";
    public static final String MUTE = "com.gartevex.wendy.MUTE";
    private static final String CHANNEL = "wendy_calls";
    private static final int NOTIFICATION = 71;

    /**
     * Service lifecycle callbacks already run on the main looper, so posting here serialises every
     * state change made from socket and audio callbacks with onStartCommand.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CallLifecycle lifecycle = new CallLifecycle();
    /**
     * These count WebSocket messages and characters posted to the main thread but not yet handled.
     * They are raised on the socket thread and lowered when the posted runnable runs.
     */
    private final AtomicInteger pendingEvents = new AtomicInteger();
    private final AtomicInteger pendingBytes = new AtomicInteger();

    private WendyApp app;
    private WendyApp.Model model;
    private AudioManager manager;
    private AudioFocusRequest focus;
    private AudioDeviceCallback devices;
    private PowerManager.WakeLock wake;
    private ResponseGate responses;
    private NativeAudio audio;

    /**
     * The socket is volatile because the frame sink reads it outside the main-thread flow; end()
     * detaches it before closing it.
     */
    private volatile WebSocket socket;
    /**
     * This is set only in onOpen for the current call. It decides whether end() sends a polite
     * stop and close or cancels the socket outright.
     */
    private boolean socketOpened;
    /**
     * This is true only after this service switched to MODE_IN_COMMUNICATION, so end() restores
     * mode and route only when it changed them.
     */
    private boolean ownsMode;
    private boolean foreground;
    /**
     * This holds the id of the routed output device, or -1 when there is none. The device-removed
     * callback compares removed devices against it.
     */
    private int selectedDevice = -1;
    /**
     * This holds the id of the running call, or -1 when there is none. end() reads it to know
     * which call to end, and the frame sink compares it with the id it captured.
     */
    private volatile long generation = -1;
    /**
     * This is true only between wendy.ready and end(). It gates whether captured frames are
     * uploaded.
     */
    private volatile boolean captureAllowed;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (WendyApp) getApplication();
        model = app.model;
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Микрофон работает только во время начатого вами разговора. "
                + "Завершите его кнопкой в уведомлении.");
        // A low-importance channel with no sound keeps the repeated ongoing-notification updates
        // silent.
        channel.setSound(null, null);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call to resume, so the service just stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (STOP.equals(action)) {
            // STOP also arrives when there is no call; lifecycle.end() then rejects it. The
            // service stops only if the model is no longer busy.
            end("Разговор завершён.", false);
            if (!model.busy()) stopSelf();
        } else if (MUTE.equals(action) && lifecycle.phase == CallLifecycle.Phase.ACTIVE) {
            // Mute is honoured only while ACTIVE. It flips the shared flag, the native capture and
            // the notification text together.
            model.muted = !model.muted;
            if (audio != null) audio.muted(model.muted);
            model.changed();
            notifyState();
        } else if (ROUTE.equals(action) && model.busy()) {
            try {
                // This flips between speaker and earpiece or headset. A failed reroute ends the
                // call instead of leaving audio on an unknown device.
                route(!model.speaker);
                model.changed();
            } catch (RuntimeException ignored) {
                end("Не удалось переключить вывод звука. Проверьте динамик или наушники.", true);
            }
        } else if (START.equals(action) && !model.busy()) {
            // A missing "grant" extra reads as 0. Both a token accepted by model.consumeStart and
            // a granted RECORD_AUDIO permission are needed before anything is acquired.
            long token = intent.getLongExtra("grant", 0);
            if (!model.consumeStart(token)
                    || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                model.reason = "Чтобы начать разговор, откройте приложение и "
                        + "разрешите микрофон.";
                model.changed();
                stopSelf();
                return START_NOT_STICKY;
            }
            begin();
        } else if (!model.busy()) {
            // While idle, any other intent or an unmet condition stops the service so it does not
            // linger.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void begin() {
        String cookie = app.sessions.cookie();
        // With no session cookie the user is marked logged out before any audio or network
        // resource is taken.
        if (cookie == null) {
            model.authenticated = false;
            model.reason = "Сессия истекла. Войдите через Telegram.";
            model.changed();
            stopSelf();
            return;
        }
        // The new call id is captured by every callback below and checked with
        // lifecycle.current(call) before it acts.
        long call = lifecycle.begin();
        generation = call;
        model.forget();
        model.phase = CallLifecycle.Phase.CONNECTING;
        model.reason = "Подключаюсь..."; model.error = false; model.muted = false;
        model.speaker = false; model.speaking = false; model.started = 0;
        model.ended = 0;
        // maxSeconds is clamped to 1..3600 seconds; for example 0 becomes 1 s, and 7200 becomes
        // 3600 s, giving a deadline of now + 3,600,000 ms.
        model.deadline = SystemClock.elapsedRealtime()
                + Math.min(3600, Math.max(1, model.maxSeconds)) * 1000L;
        responses = new ResponseGate();
        try {
            // The service enters the foreground before touching the microphone. The microphone
            // service type is passed only from R, Q gets media playback alone, and older releases
            // pass no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(NOTIFICATION, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFICATION, notification());
            // This flag lets notifyState() and end() touch the notification only while it is
            // posted.
            foreground = true;
            // Any negative focus change, including a duck, ends the call. Because
            // setWillPauseWhenDucked(true) is set, ducks are reported to the listener instead of
            // being applied silently.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChange -> {
                        if (focusChange < 0) end("Разговор остановлен: другое приложение "
                                + "получило звук.", false);
                    }, main).build();
            // A refused focus request throws, and the RuntimeException handler at the end of
            // begin() turns that into end().
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IllegalStateException("Audio focus");
            // ownsMode is set right after changing the mode, so end() restores it even if routing
            // fails next.
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION); ownsMode = true;
            // Every call starts on a headset or the earpiece, never the speaker.
            route(false);
            // If the routed device disappears, for example an unplugged headset, the call ends
            // instead of following the system to another output.
            devices = new AudioDeviceCallback() {
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    for (AudioDeviceInfo device : removed)
                        if (device.getId() == selectedDevice && model.busy()) {
                            end("Аудиоустройство отключено. Проверьте вывод звука и "
                                    + "начните новый звонок.", true);
                            return;
                        }
                }
            };
            manager.registerAudioDeviceCallback(devices, main);
            // The timeout is min(3600, maxSeconds) s plus 5 s; for example 600 gives 605,000 ms.
            // Without reference counting, the single release in end() frees it.
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "CoachWendy:Call");
            wake.setReferenceCounted(false);
            wake.acquire(Math.min(3600, model.maxSeconds) * 1000L + 5000L);
            // Connecting must reach wendy.ready within 25 s; receive() and end() remove this
            // timeout.
            main.postDelayed(setupTimeout, 25_000);
            main.post(clock);
            // The sink drops frames unless capture is allowed for this same call. A backlog above
            // 512,000 bytes queued on the socket, a rejected send or any exception ends the call
            // via the main thread.
            audio = new NativeAudio(this, new NativeAudio.Sink() {
                @Override public void frame(byte[] sample) {
                    try {
                        if (!captureAllowed || generation != call) return;
                        WebSocket currentSocket = socket;
                        if (currentSocket == null || currentSocket.queueSize() > 512_000) {
                            failAsync(call, "Сеть не успевает передавать звук. Звонок "
                                    + "остановлен без автоподключения.");
                            return;
                        }
                        String encoded = Base64.encodeToString(sample, Base64.NO_WRAP);
                        JSONObject message = new JSONObject()
                                .put("type", "input_audio_buffer.append")
                                .put("audio", encoded);
                        if (!currentSocket.send(message.toString()))
                            failAsync(call, "Соединение прервалось. Начните новый "
                                    + "звонок вручную.");
                    } catch (Exception ignored) {
                        failAsync(call, "Не удалось передать звук.");
                    } finally {
                        // Captured audio is wiped once it has been handed off.
                        Arrays.fill(sample, (byte) 0);
                    }
                }
                // Native audio failures end only this call, and only if it is still current.
                @Override public void failure(String reason) { failAsync(call, reason); }
            });
            // Audio is prepared before connecting, so a device failure aborts before the socket
            // opens; model.aec reports whether echo cancellation is available.
            audio.prepare();
            model.aec = audio.echoAvailable;
            // The handshake carries the Origin header and the session cookie.
            Request request = new Request.Builder()
                    .url(WendyApi.SOCKET)
                    .header("Origin", WendyApi.ORIGIN)
                    .header("Cookie", cookie).build();
            socket = app.api().client.newWebSocket(request, new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    // A socket that opens after its call ended is cancelled. Otherwise the start
                    // message names the voice and sets accept_price to true.
                    main.post(() -> {
                        if (!lifecycle.current(call)) {
                            webSocket.cancel();
                            return;
                        }
                        socketOpened = true;
                        try {
                            send(new JSONObject().put("type", "start")
                                    .put("voice", model.voice)
                                    .put("accept_price", true));
                        } catch (Exception ignored) {
                            end("Не удалось начать разговор.", true);
                        }
                    });
                }
                @Override public void onMessage(WebSocket webSocket, String text) {
                    // The size is counted in characters of the text frame. The limits are
                    // 1,048,576 per message, 64 pending events and 2,097,152 pending characters in
                    // total.
                    int bytes = text.length();
                    int events = pendingEvents.incrementAndGet();
                    int totalBytes = pendingBytes.addAndGet(bytes);
                    // Stop the call rather than let undelivered events pile up on the main thread.
                    if (bytes > 1048576 || events > 64 || totalBytes > 2097152) {
                        // A rejected message is never posted, so its counts are undone here.
                        pendingEvents.decrementAndGet(); pendingBytes.addAndGet(-bytes);
                        failAsync(call, "Слишком большой поток данных. Звонок остановлен.");
                        return;
                    }
                    main.post(() -> {
                        // The counters drop before the stale-call check so that they also drain
                        // for messages of ended calls.
                        pendingEvents.decrementAndGet(); pendingBytes.addAndGet(-bytes);
                        if (!lifecycle.current(call)) return;
                        // Parse errors and any exception thrown inside receive() end the call with
                        // an error.
                        try { receive(call, new JSONObject(text)); }
                        catch (Exception ignored) {
                            end("Не удалось обработать звук или ответ сервера.", true);
                        }
                    });
                }
                @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                    main.post(() -> { if (lifecycle.current(call)) {
                        // The 4401 close code is treated like an expired session, so the stored
                        // session is cleared before ending.
                        if (code == 4401) expired();
                        end("Соединение закрыто. Начните новый звонок вручную.", true);
                    }});
                }
                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    // failAsync ignores this when the call already ended, which is the usual case
                    // after end() closed the socket.
                    failAsync(call, "Соединение закрыто. Автоподключение отключено.");
                }
                @Override public void onFailure(WebSocket webSocket, Throwable error,
                                                Response response) {
                    main.post(() -> { if (lifecycle.current(call)) {
                        // An HTTP 401 or 403 on the handshake clears the session, so the next
                        // begin() asks the user to log in.
                        if (response != null && (response.code() == 401
                                || response.code() == 403)) expired();
                        end("Ошибка соединения. Проверьте сеть и вход через Telegram.", true);
                    }});
                }
            });
            model.changed();
        } catch (SecurityException ignored) {
            end("Android не разрешил микрофон или фоновый звонок. Откройте "
                    + "приложение и проверьте разрешения.", true);
        } catch (RuntimeException ignored) {
            end("Не удалось открыть микрофон или аудиоустройство. Закройте другие "
                    + "приложения со звуком и попробуйте снова.", true);
        }
    }

    private final Runnable setupTimeout = () -> end("Истекло время подключения. Проверьте "
            + "сеть и начните новый звонок.", true);

    /**
     * Clearing the stored session makes the next begin() see no cookie.
     */
    private void expired() { app.sessions.clear(); model.authenticated = false; model.ready = false; }
    /**
     * Used from non-main threads. The current-call check stops a late failure of an old call from
     * ending a new one.
     */
    private void failAsync(long call, String reason) {
        main.post(() -> { if (lifecycle.current(call)) end(reason, true); });
    }

    private void send(JSONObject message) {
        WebSocket currentSocket = socket;
        // A null socket (after end()) or a refused send ends the call.
        if (currentSocket == null || !currentSocket.send(message.toString()))
            end("Соединение прервалось. Автоподключение отключено.", true);
    }

    /**
     * wendy.ready is honoured only while CONNECTING. Other realtime events are ignored until the
     * call is ACTIVE, while end and error events are handled in any phase.
     */
    private void receive(long call, JSONObject message) throws Exception {
        String type = message.optString("type");
        if (type.equals("wendy.error")) {
            end(safeMessage(message.optString("message"), "Сервис не смог начать разговор."), true);
        } else if (type.equals("wendy.ended")) {
            end(safeMessage(message.optString("reason"), "Разговор завершён сервером."), false);
        } else if (type.equals("error")) {
            JSONObject error = message.optJSONObject("error");
            // Only the response_cancel_not_active error is tolerated; any other error event,
            // including one without an error object, ends the call.
            if (error == null || !"response_cancel_not_active".equals(error.optString("code")))
                end("Голосовой сервис сообщил об ошибке. Начните новый звонок.", true);
        } else if (type.equals("wendy.ready")
                && lifecycle.phase == CallLifecycle.Phase.CONNECTING) {
            // optInt yields 0 for missing rates, and lifecycle.ready() decides which rates are
            // accepted.
            if (!lifecycle.ready(call, message.optInt("input_rate"),
                    message.optInt("output_rate"))) {
                end("Сервис предложил неподдерживаемую частоту звука.", true);
                return;
            }
            // The setup timeout is dropped, start time recorded, capture enabled and the
            // notification switched to its in-call text.
            main.removeCallbacks(setupTimeout);
            model.phase = CallLifecycle.Phase.ACTIVE;
            model.started = SystemClock.elapsedRealtime();
            model.reason = ""; captureAllowed = true; audio.startCapture(); notifyState();
            model.changed();
        } else if (lifecycle.phase != CallLifecycle.Phase.ACTIVE) {
            return;
        } else {
            // Every ACTIVE event is passed to the transcript; absent fields arrive as empty
            // strings.
            model.transcript.add(type, message.optString("item_id"),
                    message.optString("transcript"));
            if (type.equals("response.created")) {
                JSONObject response = message.optJSONObject("response");
                if (response != null) responses.created(response.optString("id"));
            } else if (type.equals("response.output_audio.delta")
                    || type.equals("response.audio.delta")) {
                // Audio deltas for a response the gate rejects are dropped without error.
                if (!responses.audio(message.optString("response_id"))) return;
                String delta = message.optString("delta");
                // A delta must be non-empty, at most 640,000 characters and in the base64 alphabet
                // with up to two padding characters; otherwise the thrown exception ends the call.
                // The limit decodes to at most 480,000 bytes.
                if (delta.isEmpty() || delta.length() > 640000
                        || !delta.matches("[A-Za-z0-9+/]*={0,2}"))
                    throw new IllegalArgumentException("PCM encoding");
                audio.enqueue(Base64.decode(delta, Base64.NO_WRAP),
                        message.optString("item_id"),
                        message.optInt("content_index", 0));
            } else if (type.equals("input_audio_buffer.speech_started")) {
                // On barge-in, responses and playback are interrupted together. The returned cut
                // names the item, content index and milliseconds sent in the truncate message.
                responses.interrupt();
                PlaybackLedger.Cut cut = audio.interrupt();
                model.speaking = false;
                if (cut != null) {
                    send(new JSONObject().put("type", "conversation.item.truncate")
                            .put("item_id", cut.item)
                            .put("content_index", cut.index)
                            .put("audio_end_ms", cut.milliseconds));
                }
            } else if (type.equals("response.done")) {
                JSONObject response = message.optJSONObject("response");
                // Only a failed status ends the call; other finished responses just refresh the
                // model.
                if (response != null && response.optString("status").equals("failed")) {
                    end("Голосовой сервис не смог завершить ответ. Начните новый звонок.", true);
                    return;
                }
            }
            model.changed();
        }
    }

    private static String safeMessage(String value, String fallback) {
        // Server text is shown only when non-empty and at most 500 characters; a 501-character
        // reason shows the fallback.
        return value.isEmpty() || value.length() > 500 ? fallback : value;
    }

    /**
     * This ticks every 500 ms while busy, ending the call at the deadline and refreshing the
     * speaking flag. It stops rescheduling once idle, and end() also removes it.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (!model.busy()) return;
            long now = SystemClock.elapsedRealtime();
            if (now >= model.deadline) { end("Достигнут лимит длительности звонка.", false); return; }
            try {
                model.speaking = audio != null && audio.playing();
            } catch (RuntimeException ignored) {
                end("Устройство вывода звука недоступно.", true); return;
            }
            model.changed();
            main.postDelayed(this, 500);
        }
    };

    private void route(boolean speaker) {
        // On S and later, the preferred device is a wired or USB headset, otherwise the last
        // earpiece listed, otherwise whatever device the system picks after clearing. The speaker
        // option takes the last built-in speaker listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo target = null;
            if (!speaker) {
                // A wired or USB headset wins over the earpiece.
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        target = device; break;
                    }
                    if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) target = device;
                }
                if (target == null) {
                    manager.clearCommunicationDevice();
                    target = manager.getCommunicationDevice();
                }
            } else {
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices())
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) target = device;
            }
            if (target == null || !manager.setCommunicationDevice(target))
                throw new IllegalStateException("Route unavailable");
            selectedDevice = target.getId();
            // model.speaker follows the device actually chosen, so a system default that is the
            // speaker reports true.
            model.speaker = target.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        } else {
            // Older releases only toggle the speakerphone and check that the change took effect.
            manager.setSpeakerphoneOn(speaker);
            if (manager.isSpeakerphoneOn() != speaker)
                throw new IllegalStateException("Route unavailable");
            model.speaker = speaker;
        }
    }

    private Notification notification() {
        // The immutable pending intents reopen MainActivity or send STOP. The same STOP intent
        // backs both the dismissal and the end button.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, CallService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_call).setContentTitle(getString(R.string.app_name))
                .setContentText(model.phase == CallLifecycle.Phase.ACTIVE
                        ? (model.muted ? "Разговор идёт. Микрофон выключен."
                                : "Разговор идёт. Микрофон включён.")
                        : "Подключение к разговору...")
                .setContentIntent(open).setDeleteIntent(stop).setOngoing(true)
                .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Завершить", stop).build());
        // The chronometer base is converted from elapsedRealtime to wall time; a call started 90 s
        // ago gets when = now − 90,000 ms.
        if (model.started > 0)
            builder.setWhen(System.currentTimeMillis()
                    - (SystemClock.elapsedRealtime() - model.started))
                    .setUsesChronometer(true);
        return builder.build();
    }

    private void notifyState() {
        // Reposting under the same id replaces the text in place.
        if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    }

    private void end(String reason, boolean error) {
        // lifecycle.end() on the current generation makes repeat calls return early, so every path
        // may call end() freely.
        long call = generation;
        if (!lifecycle.end(call)) return;
        // The capture gate and generation are cleared first, so frames still in flight are dropped
        // before the socket goes away.
        captureAllowed = false;
        generation = -1;
        main.removeCallbacks(setupTimeout); main.removeCallbacks(clock);
        WebSocket activeSocket = socket;
        socket = null;
        if (activeSocket != null) {
            // An opened socket gets a stop message and a 1000 close, then a forced cancel one
            // second later if the close has not finished.
            if (socketOpened) {
                activeSocket.send("{\"type\":\"stop\"}");
                activeSocket.close(1000, "Done");
                main.postDelayed(activeSocket::cancel, 1000);
            } else activeSocket.cancel();
        }
        socketOpened = false;
        if (audio != null) { try { audio.close(); } catch (RuntimeException ignored) { } audio = null; }
        if (devices != null) { manager.unregisterAudioDeviceCallback(devices); devices = null; }
        if (ownsMode) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
                else manager.setSpeakerphoneOn(false);
                // Normal mode is restored only if the mode is still in communication, and errors
                // during restoration are swallowed so teardown continues.
                if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                    manager.setMode(AudioManager.MODE_NORMAL);
            } catch (RuntimeException ignored) { }
            ownsMode = false;
        }
        if (focus != null) { manager.abandonAudioFocusRequest(focus); focus = null; }
        // The wake lock reference is cleared whether or not it was still held.
        if (wake != null && wake.isHeld()) wake.release(); wake = null;
        model.phase = CallLifecycle.Phase.ENDED;
        model.ended = SystemClock.elapsedRealtime();
        model.reason = reason; model.error = error; model.muted = false; model.speaking = false;
        // The notification is removed with the foreground state before the final model update and
        // stopSelf().
        if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; }
        model.changed();
        stopSelf();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Dismissing the task ends the call and also clears the model's call data.
        end("Приложение закрыто. Разговор завершён.", false);
        model.forget(); stopSelf(); super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // When no call is running, end() is a no-op through the lifecycle check.
        end("Разговор остановлен Android.", false); super.onDestroy();
    }

    @Override public void onTimeout(int startId, int fgsType) {
        // Both timeout overloads end the call when the system cuts the foreground service short.
        end("Android остановил фоновую службу.", false);
    }

    @Override
    public void onTimeout(int startId) { end("Android остановил фоновую службу.", false); }
    /**
     * Diagnostic output; every read is null-safe because it may run when no call or audio exists.
     */
    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("phase=" + lifecycle.phase);
        writer.println("capture_frames_60ms=" + (audio == null ? 0 : audio.captureFrames));
        writer.println("playback_frames_written=" + (audio == null ? 0 : audio.writtenFrames));
        writer.println("playback_head_frames=" + (audio == null ? 0 : audio.heardFrames));
        writer.println("muted=" + (model != null && model.muted));
        writer.println("foreground=" + foreground);
        writer.println("deadline_remaining_ms=" + (model == null ? 0
                : Math.max(0, model.deadline - SystemClock.elapsedRealtime())));
    }

    /**
     * The service is start-only; binding is refused.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
