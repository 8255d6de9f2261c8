/*
 * Holds process-wide state: a WendyApi created on first use, the SessionStore built in onCreate,
 * and one Model that screens read and change. Model listeners only run when code calls changed()
 * explicitly. Starting a call needs a one-shot grant tied to visibility and a three-second window.
 */
package com.gartevex.wendy;

import android.app.Application;
import android.os.SystemClock;

import com.gartevex.wendy.core.CallLifecycle;
import com.gartevex.wendy.core.TranscriptStore;

import java.util.LinkedHashSet;
import java.util.Set;

public final class WendyApp extends Application {
    private WendyApi api;
    public SessionStore sessions;
    public final Model model = new Model();

    /**
     * Synchronized so that concurrent first callers share one client. networkInitialized reports
     * whether that has happened without creating it.
     */
    public synchronized WendyApi api() {
        if (api == null) api = new WendyApi();
        return api;
    }

    synchronized boolean networkInitialized() {
        return api != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessions = new SessionStore(this);
    }

    /** Shared UI state with change listeners. */
    public static final class Model {
        public boolean visible, authenticated, ready, muted, speaker, aec, speaking, saving, error;
        public CallLifecycle.Phase phase = CallLifecycle.Phase.IDLE;
        public final TranscriptStore transcript = new TranscriptStore();
        public String reason = "", note = "", saveResult = "";
        public String voice = "ara";
        public int maxSeconds = 3600;
        public double price = 0.08;
        public long started, deadline, ended;
        private final Set<Runnable> listeners = new LinkedHashSet<>();
        // Start token, accepted once within three seconds while visible.
        private long grant;
        private long grantTime;

        public boolean busy() {
            return phase == CallLifecycle.Phase.CONNECTING || phase == CallLifecycle.Phase.ACTIVE;
        }
        public void listen(Runnable listener) { listeners.add(listener); }
        public void unlisten(Runnable listener) { listeners.remove(listener); }
        /**
         * Iterates over a copy, so a listener may call listen or unlisten during notification
         * without a ConcurrentModificationException.
         */
        public void changed() { for (Runnable listener : listeners.toArray(new Runnable[0])) listener.run(); }
        public long grantStart() {
            // The nanosecond clock value serves as the token, while grantTime in milliseconds
            // times the window separately.
            grant = SystemClock.elapsedRealtimeNanos();
            grantTime = SystemClock.elapsedRealtime();
            return grant;
        }
        public boolean consumeStart(long token) {
            // Example: a grant at 10,000 ms consumed at 12,500 ms while visible passes, but at
            // 13,000 ms it fails. The grant is cleared either way, so a token works at most once
            // and a zero token never matches.
            boolean ok = token != 0 && token == grant && visible
                    && SystemClock.elapsedRealtime() - grantTime < 3_000;
            grant = 0;
            return ok;
        }

        public void forget() {
            transcript.clear();
            note = saveResult = "";
        }
    }
}
