/*
 * Converts a stream of 16-bit samples at 24 kHz or 48 kHz into 2,880-byte frames, averaging 48 kHz
 * input down to 24 kHz. Each full frame goes to the sink. A partial frame and an unpaired sample
 * carry over between add calls, so input can arrive in chunks of any size. clear drops that
 * carried state.
 */
package com.gartevex.wendy.core;

import java.util.Arrays;
import java.util.function.Consumer;

/** Packs 16-bit PCM at 24 kHz into little-endian frames of SAMPLES samples. */
public final class PcmFrames {
    public static final int RATE = 24000;
    /**
     * 1,440 samples at 24 kHz is 60 ms of audio.
     */
    public static final int SAMPLES = 1440, BYTES = SAMPLES * 2;
    private final int rate;
    private final Consumer<byte[]> sink;
    private byte[] frame = new byte[BYTES];
    private int used, paired;
    private boolean hasPair;

    public PcmFrames(int rate, Consumer<byte[]> sink) {
        if (rate != RATE && rate != RATE * 2) throw new IllegalArgumentException("PCM rate");
        this.rate = rate;
        this.sink = sink;
    }

    public void add(short[] input, int count) {
        if (count < 0 || count > input.length) throw new IllegalArgumentException("PCM length");
        for (int index = 0; index < count; index++) {
            int sample = input[index];
            if (rate == RATE * 2) {
                // Averages each pair of samples to halve the rate.
                if (!hasPair) {
                    paired = sample;
                    hasPair = true;
                    continue;
                }
                // Example: 1000 and -1 give 999 / 2 = 499, since integer division truncates toward
                // zero. An odd trailing sample waits in paired until the next call.
                sample = (paired + sample) / 2;
                hasPair = false;
            }
            frame[used++] = (byte) sample;
            frame[used++] = (byte) (sample >> 8);
            if (used == BYTES) {
                // The full buffer is handed off and replaced rather than reused, so the sink may
                // keep the array.
                byte[] ready = frame;
                frame = new byte[BYTES];
                used = 0;
                sink.accept(ready);
            }
        }
    }

    public void clear() {
        Arrays.fill(frame, (byte) 0);
        used = 0;
        paired = 0;
        hasPair = false;
    }
}
