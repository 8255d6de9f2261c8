package com.gartevex.wendy;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session, kept in the app's private storage until it expires. */
public final class SessionStore {
    private final SharedPreferences store;

    public SessionStore(Context context) {
        store = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * The expiry is wall-clock time, so the session survives a restart. A write that fails throws.
     */
    public void save(String cookie, int expiresIn) {
        if (!store.edit().putString("cookie", cookie)
                .putLong("expires", System.currentTimeMillis() + expiresIn * 1000L).commit())
            throw new IllegalStateException("Session not saved");
    }

    /** The stored Cookie value while it has not expired, else null. */
    public String cookie() {
        return System.currentTimeMillis() < store.getLong("expires", 0)
                ? store.getString("cookie", null) : null;
    }

    public void clear() {
        store.edit().clear().commit();
    }
}
