/*
 * Records each chunk of output audio as a segment on a running byte timeline, keyed by item and
 * content index. A per-key offset lets later chunks of the same item continue from where the
 * earlier ones ended. The caller passes the played position in the same byte units. append prunes
 * segments that have already played, and interrupt maps the position back to the first unfinished
 * segment. interrupt also bumps the generation, so a value taken from epoch() before it no longer
 * passes valid().
 */
package com.gartevex.wendy.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Tracks the PCM clock and reconstructs only what was heard. */
public final class PlaybackLedger {
    public static final class Cut {
        public final String item; public final int index, milliseconds;
        public Cut(String item, int index, int milliseconds) {
            this.item = item; this.index = index; this.milliseconds = milliseconds;
        }
    }

    private static final class Segment {
        final String item; final int index; final long start, end, offset;
        Segment(String item, int index, long start, long end, long offset) {
            this.item = item; this.index = index; this.start = start; this.end = end; this.offset = offset;
        }
    }
    private final ArrayList<Segment> segments = new ArrayList<>();
    private final Map<String, Long> offsets = new HashMap<>();
    private long tail, generation;
    public long epoch() { return generation; }
    public boolean valid(long value) { return value == generation; }

    public void append(String item, int index, int bytes, long played) {
        if (bytes <= 0 || item == null || item.isEmpty() || item.length() > 200 || index < 0) {
            throw new IllegalArgumentException("PCM metadata");
        }
        // The cap is RATE * 10 = 240,000 queued bytes, which is 5 s at 2 bytes per sample. It is
        // checked before already-played segments are pruned.
        if (queued(played) + bytes > PcmFrames.RATE * 10L || segments.size() >= 4096
                || offsets.size() >= 2048) {
            throw new IllegalStateException("PCM queue full");
        }
        String key = item + ":" + index;
        long offset = offsets.getOrDefault(key, 0L);
        segments.removeIf(segment -> segment.end <= played);
        segments.add(new Segment(item, index, tail, tail + bytes, offset));
        tail += bytes;
        offsets.put(key, offset + bytes);
    }

    /** Clears all queued PCM and reports where it was actually heard, if anything started. */
    public Cut interrupt(long playbackPosition) {
        Cut cut = null;
        for (Segment segment : segments) {
            // Segments that finished before the position are skipped. The first segment still
            // playing or not yet started defines the cut, and if none remains the result is null.
            if (segment.end <= playbackPosition) continue;
            // Example: a segment with start 1,000, end 5,000 and offset 2,000 at position 3,000
            // gives heard 4,000, so the cut is 4,000 * 1000 / 24,000 = 166 ms.
            long heard = segment.offset + Math.max(0,
                    Math.min(playbackPosition, segment.end) - segment.start);
            cut = new Cut(segment.item, segment.index, (int) (heard * 1000 / PcmFrames.RATE));
            break;
        }
        generation++;
        // The timeline and the per-key offsets restart from zero after the interrupt.
        tail = 0;
        segments.clear();
        offsets.clear();
        return cut;
    }
    public long queued(long playbackPosition) { return Math.max(0, tail - playbackPosition); }
}
