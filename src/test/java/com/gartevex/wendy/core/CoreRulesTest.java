/*
 * Plain JUnit tests, without Robolectric, that pin the rules of the core classes one class at a
 * time. They cover which sign-in links yield a ticket, which Set-Cookie headers are accepted, and
 * how PcmFrames packs and downsamples audio. They also cover how PlaybackLedger and ResponseGate
 * handle an interruption, how TranscriptStore caps text and checks notes, and how LaunchGate and
 * CallLifecycle hand out single-use tokens. Each test builds its own objects, so no state passes
 * between tests.
 */
package com.gartevex.wendy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on, class by class. */
public class CoreRulesTest {
    /**
     * 34 characters from the URL-safe base64 alphabet; three fewer, or one extra character outside
     * that alphabet, makes the link yield no ticket.
     */
    private static final String TICKET = "abcdefghijklmnopqrstuvwxyz012345_-";
    /**
     * SessionCookie.parse is given this as the URL the cookie came from; the same URL with a
     * trailing "?" is refused.
     */
    private static final String EXCHANGE = "https://wendy.example/wendy/api/native/exchange";
    /**
     * A well-formed cookie name and value whose tail is 64 lowercase hex characters; the cases
     * below vary only the attributes.
     */
    private static final String VALUE = "__Secure-wendy_session=v1.7.1.300." + "0123456789abcdef".repeat(4);

    @Test
    public void authLinkTakesOnlyTheAppLink() {
        // Only the exact https host and path with the ticket in the fragment yields a ticket.
        // Plain http, a longer host name and any query string all give null.
        assertEquals(TICKET, AuthLink.ticket("https://wendy.example/native/open#ticket=" + TICKET));
        assertNull(AuthLink.ticket("http://wendy.example/native/open#ticket=" + TICKET));
        assertNull(AuthLink.ticket("https://wendy.example.evil/native/open#ticket=" + TICKET));
        assertNull(AuthLink.ticket("https://wendy.example/native/open?x=1#ticket=" + TICKET));
        assertNull(AuthLink.ticket("https://wendy.example/native/open#ticket=" + TICKET.substring(3)));
        assertNull(AuthLink.ticket("https://wendy.example/native/open#ticket=" + TICKET + "!"));
    }

    /**
     * Wraps VALUE plus the given attributes as the only Set-Cookie header of an exchange reply.
     */
    private static String cookie(String attributes) {
        return SessionCookie.parse(EXCHANGE, List.of(VALUE + attributes));
    }

    @Test
    public void sessionCookieMustBeScopedAndSecure() {
        // Attribute names and values match regardless of case. Max-Age 3600 is accepted while 3601
        // fails below, so 3600 is the ceiling.
        assertEquals(VALUE, cookie("; path=/wendy; Max-Age=3600; Secure; HttpOnly; SameSite=strict"));
        assertThrows(IllegalArgumentException.class, () -> SessionCookie.parse(EXCHANGE + "?", List.of(VALUE)));
        // Two Set-Cookie headers are refused even when they are identical.
        assertThrows(IllegalArgumentException.class, () -> SessionCookie.parse(EXCHANGE, List.of(VALUE, VALUE)));
        // Each line breaks one rule: no SameSite, a Path wider than /wendy, any Domain, a value on
        // Secure, Max-Age over 3600, no Max-Age, and a repeated Path.
        for (String bad : new String[]{
                "; Path=/wendy; Max-Age=60; Secure; HttpOnly",
                "; Path=/; Max-Age=60; Secure; HttpOnly; SameSite=Strict",
                "; Domain=wendy.example; Path=/wendy; Max-Age=60; Secure; HttpOnly; SameSite=Strict",
                "; Path=/wendy; Max-Age=60; Secure=1; HttpOnly; SameSite=Strict",
                "; Path=/wendy; Max-Age=3601; Secure; HttpOnly; SameSite=Strict",
                "; Path=/wendy; Secure; HttpOnly; SameSite=Strict",
                "; Path=/wendy; path=/wendy; Max-Age=60; Secure; HttpOnly; SameSite=Strict"})
            assertThrows(bad, IllegalArgumentException.class, () -> cookie(bad));
        // The value itself is checked too: a numeric field with a leading zero, or upper-case hex
        // in the tail, is invalid.
        assertFalse(SessionCookie.validValue("v1.07.1.300." + "0".repeat(64)));
        assertFalse(SessionCookie.validValue("v1.7.1.300." + "A".repeat(64)));
    }

    @Test
    public void pcmFramesPackLittleEndianAndHalveDoubleRate() {
        List<byte[]> frames = new ArrayList<>();
        // A frame goes out only once SAMPLES samples are buffered. Here SAMPLES - 1 samples give
        // nothing, and one more gives exactly one frame.
        PcmFrames direct = new PcmFrames(PcmFrames.RATE, frames::add);
        short[] input = new short[PcmFrames.SAMPLES];
        input[0] = 0x1234;
        input[PcmFrames.SAMPLES - 1] = -2;
        direct.add(input, PcmFrames.SAMPLES - 1);
        assertTrue(frames.isEmpty());
        direct.add(new short[]{-2}, 1);
        assertEquals(1, frames.size());
        // Samples are packed little-endian, so 0x1234 becomes 0x34 then 0x12. The -2 added on its
        // own is the frame's last sample, so its high byte 0xff ends the frame.
        assertEquals(0x34, frames.get(0)[0]);
        assertEquals(0x12, frames.get(0)[1]);
        assertEquals((byte) 0xff, frames.get(0)[PcmFrames.BYTES - 1]);

        frames.clear();
        // At twice the base rate, two input samples make one output sample, so SAMPLES * 2 inputs
        // fill exactly one frame.
        PcmFrames halved = new PcmFrames(PcmFrames.RATE * 2, frames::add);
        short[] pairs = new short[PcmFrames.SAMPLES * 2];
        pairs[0] = Short.MAX_VALUE;
        pairs[1] = Short.MAX_VALUE;
        halved.add(pairs, 3);
        // clear drops the three samples still pending from the first add, so the frame starts from
        // pairs[0] again.
        halved.clear();
        halved.add(pairs, pairs.length);
        assertEquals(1, frames.size());
        // The two Short.MAX_VALUE inputs come out as 0x7fff (bytes 0xff, 0x7f), so combining two
        // full-scale samples does not overflow.
        assertEquals((byte) 0xff, frames.get(0)[0]);
        assertEquals(0x7f, frames.get(0)[1]);
        // A rate of 16000 throws, and so does a count larger than the array.
        assertThrows(IllegalArgumentException.class, () -> new PcmFrames(16000, frames::add));
        assertThrows(IllegalArgumentException.class, () -> halved.add(pairs, pairs.length + 1));
    }

    @Test
    public void playbackLedgerCutsWhereTheItemWasHeard() {
        PlaybackLedger ledger = new PlaybackLedger();
        // Two appends for item "a" at index 0 extend the same item. So "a" covers the first 24000
        // samples, "b" the next 24000, and 48000 are queued in all.
        ledger.append("a", 0, 12000, 0);
        ledger.append("a", 0, 12000, 0);
        ledger.append("b", 1, 24000, 0);
        long epoch = ledger.epoch();
        assertEquals(48000, ledger.queued(0));
        // The 18000 samples played fall inside "a", at 24 samples per millisecond that is 750 ms
        // into it. The interrupt also ends the epoch and empties the queue.
        PlaybackLedger.Cut cut = ledger.interrupt(18000);
        assertEquals("a", cut.item);
        assertEquals(0, cut.index);
        assertEquals(750, cut.milliseconds);
        assertFalse(ledger.valid(epoch));
        assertEquals(0, ledger.queued(0));

        ledger.append("c", 0, 100, 0);
        // Here all 100 queued samples have played, so there is nothing to cut and interrupt gives
        // null.
        assertNull(ledger.interrupt(100));
        // A single append of more than ten seconds of audio at RATE throws IllegalStateException;
        // an empty item id throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> ledger.append("d", 0, PcmFrames.RATE * 10 + 1, 0));
        assertThrows(IllegalArgumentException.class, () -> ledger.append("", 0, 1, 0));
    }

    @Test
    public void responseGatePassesOnlyCurrentResponseUntilInterrupted() {
        ResponseGate gate = new ResponseGate();
        // Audio passes only for the response last created. After interrupt, that id is shut out
        // even if created again, while a new id opens the gate.
        assertTrue(gate.created("r1"));
        assertTrue(gate.audio("r1"));
        assertFalse(gate.audio("r2"));
        gate.interrupt();
        assertFalse(gate.audio("r1"));
        assertFalse(gate.created("r1"));
        assertTrue(gate.created("r2"));
        assertTrue(gate.audio("r2"));
        // Once r3 is created, the earlier r2 can't become current again.
        assertTrue(gate.created("r3"));
        assertFalse(gate.created("r2"));
    }

    @Test
    public void transcriptKeepsFinalLinesWithinLimit() {
        TranscriptStore store = new TranscriptStore();
        // Delta events are not stored and give false. Completed user transcriptions and done
        // assistant transcripts are stored, keyed by item id.
        assertFalse(store.add("response.output_audio_transcript.delta", "i1", "часть"));
        assertTrue(store.add("conversation.item.input_audio_transcription.completed", "i1", " Привет "));
        assertTrue(store.add("response.output_audio_transcript.done", "i2", "Здравствуйте"));
        // Re-adding the same text for an item changes nothing and gives false. New text for a
        // known item replaces its line in place and gives true.
        assertFalse(store.add("response.output_audio_transcript.done", "i2", "Здравствуйте"));
        assertTrue(store.add("conversation.item.input_audio_transcription.completed", "i1", "Привет!"));
        assertEquals("Привет!", store.snapshot().get(0).text);
        assertEquals("assistant", store.snapshot().get(1).role);

        // The two lines already hold 7 + 12 = 19 characters, and LIMIT - 20 more make LIMIT - 1.
        // That leaves room for one char, so the two-char emoji is dropped whole rather than split,
        // and truncated is set.
        store.add("response.audio_transcript.done", "long", "x".repeat(TranscriptStore.LIMIT - 20) + "\uD83D\uDE00");
        assertTrue(store.truncated);
        assertEquals(TranscriptStore.LIMIT - 1, store.characters());
        // "yz" is cut to fit: one character is kept, the total reaches LIMIT, and add still gives
        // true because text was added.
        assertTrue(store.add("response.audio_transcript.done", "more", "yz"));
        assertEquals(TranscriptStore.LIMIT, store.characters());
        // With the store at LIMIT nothing more fits and add gives false; a note is refused in this
        // state too.
        assertFalse(store.add("response.audio_transcript.done", "full", "z"));
        assertThrows(IllegalArgumentException.class, () -> store.validateNote("z", true));
        store.clear();
        // After clear, a blank note on an empty store gives this message. A note without consent
        // (false) is refused, and an accepted note comes back trimmed.
        assertEquals("Пока нечего сохранять.",
                assertThrows(IllegalArgumentException.class, () -> store.validateNote("  ", true)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> store.validateNote("note", false));
        assertEquals("note", store.validateNote(" note ", true));
    }

    @Test
    public void launchGateLetsOneExchangeThroughWhileVisible() {
        LaunchGate gate = new LaunchGate();
        // newExchange gives -1 until the screen is visible.
        assertEquals(-1, gate.newExchange());
        gate.visible();
        long token = gate.newExchange();
        // A token passes consume once only.
        assertTrue(gate.consume(token, true, true));
        assertFalse(gate.consume(token, true, true));
        long dropped = gate.newExchange();
        // Hiding the screen drops any token issued before it, even after the screen becomes
        // visible again.
        gate.hidden();
        gate.visible();
        assertFalse(gate.consume(dropped, true, true));
        long refused = gate.newExchange();
        // A consume with the first flag false fails and still spends the token, so a later call
        // with both flags true fails too.
        assertFalse(gate.consume(refused, false, true));
        assertFalse(gate.consume(refused, true, true));
    }

    @Test
    public void callLifecycleTiesTokensToOneCall() {
        CallLifecycle lifecycle = new CallLifecycle();
        // Only one call may run: a second begin while the first is live gives -1.
        long first = lifecycle.begin();
        assertEquals(-1, lifecycle.begin());
        // ready succeeds once, for the live token, when both rates equal PcmFrames.RATE. A
        // mismatch returns false without ending the call, since the matching retry then succeeds.
        assertFalse(lifecycle.ready(first, PcmFrames.RATE, 16000));
        assertTrue(lifecycle.ready(first, PcmFrames.RATE, PcmFrames.RATE));
        assertFalse(lifecycle.ready(first, PcmFrames.RATE, PcmFrames.RATE));
        // end succeeds once and makes the token stale; the next begin returns a larger token and
        // leaves the phase at CONNECTING.
        assertTrue(lifecycle.end(first));
        assertFalse(lifecycle.current(first));
        assertFalse(lifecycle.end(first));
        long second = lifecycle.begin();
        assertTrue(second > first && lifecycle.current(second));
        assertEquals(CallLifecycle.Phase.CONNECTING, lifecycle.phase);
    }
}
