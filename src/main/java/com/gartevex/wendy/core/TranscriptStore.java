/*
 * Collects finalized transcript lines from realtime events, keyed by role and item ID in insertion
 * order. Their total length is kept within LIMIT characters and their count within 1,000. A new
 * final for an existing key replaces that line's text in place. Overflow trims or refuses a line
 * and sets truncated. validateNote checks a note against the same budget.
 */
package com.gartevex.wendy.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Keeps the finalized conversation bounded and usable for a note. */
public final class TranscriptStore {
    public static final class Line {
        public final String role, text;
        public Line(String role, String text) { this.role = role; this.text = text; }
    }

    public static final int LIMIT = 100_000;
    private final LinkedHashMap<String, Line> items = new LinkedHashMap<>();
    private int characters;
    public boolean truncated;

    /** Returns true when a newly finalized line was added. */
    public boolean add(String type, String itemId, String transcript) {
        // Only the user input-transcription event and the two assistant transcript events are
        // recorded, and any other type returns false.
        String role = "conversation.item.input_audio_transcription.completed".equals(type) ? "user"
                : ("response.output_audio_transcript.done".equals(type)
                        || "response.audio_transcript.done".equals(type)) ? "assistant" : null;
        if (role == null || transcript == null) return false;
        String text = transcript.trim();
        if (text.isEmpty()) return false;
        // Without an item ID the text itself is the key, so identical text from the same role is
        // stored once.
        String key = role + ":" + (itemId == null || itemId.isEmpty() ? text : itemId);
        Line existing = items.get(key);
        if (existing != null && existing.text.equals(text)) return false;
        if (existing == null && items.size() >= 1_000) {
            truncated = true;
            return false;
        }
        int nextSize = characters - (existing == null ? 0 : existing.text.length()) + text.length();
        boolean cut = nextSize > LIMIT;
        // Example: with 99,990 characters stored, no existing line and a 30-character text,
        // nextSize is 100,020, so keep = min(10, 30) = 10.
        int keep = cut ? Math.min(LIMIT - characters + (existing == null ? 0 : existing.text.length()), text.length()) : text.length();
        // A high surrogate at the end of the kept prefix is dropped, so a surrogate pair is never
        // split.
        if (keep > 0 && Character.isHighSurrogate(text.charAt(keep - 1))) keep--;
        if (keep < text.length()) cut = true;
        if (cut) truncated = true;
        // When the budget is used up keep is 0 and nothing is stored, but truncated has already
        // been set.
        if (keep <= 0) return false;
        String stored = text.substring(0, keep);
        characters += stored.length() - (existing == null ? 0 : existing.text.length());
        items.put(key, new Line(role, stored));
        return true;
    }

    public List<Line> snapshot() { return new ArrayList<>(items.values()); }
    public int characters() { return characters; }
    public void clear() { items.clear(); characters = 0; truncated = false; }

    /** Validates the explicit-save policy and returns the trimmed note. */
    public String validateNote(String input, boolean consent) {
        if (!consent) throw new IllegalArgumentException("Нужно явное согласие на сохранение.");
        String text = input == null ? "" : input.trim();
        if (text.isEmpty() && items.isEmpty()) throw new IllegalArgumentException("Пока нечего сохранять.");
        // The note and the stored lines share the limit, so 99,000 stored characters leave room
        // for a note of 1,000 characters.
        if (text.length() + characters > LIMIT) throw new IllegalArgumentException("Текст и заметка вместе - не более 100000 символов.");
        return text;
    }
}
