/*
 * Tracks the one response ID whose audio may play now, and remembers retired IDs so they are never
 * accepted again. Creating a new ID retires the previous one. interrupt retires the current ID and
 * blocks audio until a fresh ID is created.
 */
package com.gartevex.wendy.core;

import java.util.HashSet;
import java.util.Set;

/** Keeps cancelled response IDs outside the audio path after interruption. */
public final class ResponseGate {
    private String current;
    private boolean blocked;
    private final Set<String> retired = new HashSet<>();

    public boolean created(String id) {
        // Repeating the current ID is accepted and clears the block, unless interrupt has already
        // retired it.
        if (id == null || id.isEmpty() || id.length() > 200 || retired.contains(id)) return false;
        if (current != null && !current.equals(id)) retire(current);
        current = id;
        blocked = false;
        return true;
    }

    public boolean audio(String id) {
        return !blocked && current != null && current.equals(id);
    }

    public void interrupt() {
        if (current != null) retire(current);
        blocked = true;
    }

    private void retire(String id) {
        // The retired set is capped at 2,048 IDs. Beyond that, created and interrupt throw instead
        // of growing it.
        if (retired.size() >= 2048) throw new IllegalStateException("Response limit");
        retired.add(id);
    }
}
