package com.gartevex.wendy.core;

/** Small generation gate to keep actions tied to the call that started them. */
public final class CallLifecycle {
    public enum Phase { IDLE, CONNECTING, ACTIVE, ENDED }

    public Phase phase = Phase.IDLE;
    private long generation;

    /** Returns the token for a new call, or -1 while one is still open. */
    public long begin() {
        // Returns -1 while a call is open; generation starts at 0, so real tokens are 1 or more
        // and never equal -1.
        if (phase == Phase.CONNECTING || phase == Phase.ACTIVE) return -1;
        phase = Phase.CONNECTING;
        return ++generation;
    }

    /**
     * Only the newest token counts, and only while connecting or active.
     */
    public boolean current(long token) {
        return token == generation && (phase == Phase.CONNECTING || phase == Phase.ACTIVE);
    }

    /**
     * Switches from connecting to active once, and only when both input and output run at
     * PcmFrames.RATE.
     */
    public boolean ready(long token, int input, int output) {
        if (!current(token) || phase != Phase.CONNECTING
                || input != PcmFrames.RATE || output != PcmFrames.RATE) return false;
        phase = Phase.ACTIVE;
        return true;
    }

    public boolean end(long token) {
        if (!current(token)) return false;
        phase = Phase.ENDED;
        // Bumping the generation makes every token of the ended call stale at once.
        generation++;
        return true;
    }
}
