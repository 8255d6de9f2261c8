package com.gartevex.wendy.core;

/** Lets one pending exchange through, only while visible. */
public final class LaunchGate {
    private boolean visible;
    private long generation;
    private long pending = -1;

    public void visible() { visible = true; }

    public void hidden() {
        visible = false;
        // Hiding drops the pending exchange and bumps the generation, so tokens issued earlier can
        // never match.
        pending = -1;
        generation++;
    }

    public long newExchange() {
        // When hidden this returns -1, and consume rejects any token below 0.
        pending = visible ? ++generation : -1;
        return pending;
    }

    public boolean consume(long token, boolean startRequested, boolean permitted) {
        if (token < 0 || token != pending) return false;
        // The token is spent even when visibility, startRequested or permitted make the result
        // false.
        pending = -1;
        return visible && startRequested && permitted;
    }
}
