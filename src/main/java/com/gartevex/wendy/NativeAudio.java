package com.gartevex.wendy;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import com.gartevex.wendy.core.PcmFrames;
import com.gartevex.wendy.core.PlaybackLedger;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Microphone capture and reply playback for one call. The ledger's clock counts frames (one
 * 16-bit mono sample each), like the AudioTrack's playback head.
 */
final class NativeAudio {
    interface Sink {
        void frame(byte[] sample);
        void failure(String reason);
    }

    private final Context context;
    private final Sink sink;
    /**
     * The ledger is also the lock for the playback head, which flush resets on interrupt.
     */
    private final PlaybackLedger ledger = new PlaybackLedger();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private AudioRecord record;
    private AcousticEchoCanceler echo;
    private AudioTrack track;
    private Thread capture;
    private volatile boolean running, muted;

    public boolean echoAvailable;
    public volatile long captureFrames, writtenFrames, heardFrames;

    NativeAudio(Context context, Sink sink) {
        this.context = context;
        this.sink = sink;
    }

    /** Any failure throws, and the caller ends the call; close releases what was acquired. */
    void prepare() {
        AudioRecord.Builder recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO))
                .setBufferSizeInBytes(Math.max(PcmFrames.BYTES * 4, AudioRecord.getMinBufferSize(
                        PcmFrames.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) recorder.setContext(context);
        record = recorder.build();
        if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Microphone");
        echoAvailable = AcousticEchoCanceler.isAvailable();
        if (echoAvailable) {
            echo = AcousticEchoCanceler.create(record.getAudioSessionId());
            if (echo != null) echo.setEnabled(true);
        }
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(format(AudioFormat.CHANNEL_OUT_MONO))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(PcmFrames.BYTES * 4, AudioTrack.getMinBufferSize(
                        PcmFrames.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .build();
        if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Speaker");
        track.play();
    }

    private static AudioFormat format(int channels) {
        return new AudioFormat.Builder().setSampleRate(PcmFrames.RATE).setChannelMask(channels)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    /** Reads the microphone on its own thread into 60 ms frames for the sink. */
    void startCapture() {
        running = true;
        capture = new Thread(() -> {
            // A recorder that runs at twice the rate is halved by PcmFrames.
            PcmFrames frames = new PcmFrames(record.getSampleRate(), frame -> {
                captureFrames++;
                sink.frame(frame);
            });
            short[] buffer = new short[PcmFrames.SAMPLES];
            try {
                record.startRecording();
                while (running) {
                    int count = record.read(buffer, 0, buffer.length);
                    if (!running) break;
                    if (count < 0) throw new IllegalStateException("Microphone read " + count);
                    // While muted the microphone is still drained, but nothing is sent and the
                    // part-filled frame is dropped.
                    if (muted) frames.clear();
                    else frames.add(buffer, count);
                }
            } catch (RuntimeException error) {
                if (running) sink.failure("Микрофон перестал работать. Звонок остановлен.");
            }
        }, "wendy-capture");
        capture.start();
    }

    void muted(boolean value) {
        muted = value;
    }

    /** Queues reply PCM; a full ledger throws, and the caller ends the call. */
    void enqueue(byte[] pcm, String itemId, int contentIndex) {
        long epoch;
        synchronized (ledger) {
            ledger.append(itemId, contentIndex, pcm.length / 2, head());
            epoch = ledger.epoch();
        }
        writer.execute(() -> {
            // Audio queued before an interrupt is dropped instead of played.
            synchronized (ledger) {
                if (!ledger.valid(epoch)) return;
            }
            int written = track.write(ByteBuffer.wrap(pcm), pcm.length, AudioTrack.WRITE_BLOCKING);
            if (written < 0) sink.failure("Не удалось воспроизвести ответ Венди.");
            else writtenFrames += written / 2;
        });
    }

    /** Audio has been queued that the playback head has not reached yet. */
    boolean playing() {
        synchronized (ledger) {
            return ledger.queued(head()) > 0;
        }
    }

    /** Stops playback at once and returns what was heard of the item being played, or null. */
    PlaybackLedger.Cut interrupt() {
        synchronized (ledger) {
            long heard = head();
            track.pause();
            // flush drops the written audio and resets the head to 0, as interrupt resets the
            // ledger's clock.
            track.flush();
            heardFrames = 0;
            track.play();
            return ledger.interrupt(heard);
        }
    }

    /** The playback head in frames, also kept in heardFrames for the dump. */
    private long head() {
        return heardFrames = track.getPlaybackHeadPosition() & 0xffffffffL;
    }

    void close() {
        running = false;
        writer.shutdownNow();
        synchronized (ledger) {
            // Bumping the epoch drops every write still queued.
            ledger.interrupt(0);
        }
        if (record != null) {
            // stop makes a pending read return, so the capture thread ends before the release.
            try { record.stop(); } catch (IllegalStateException ignored) { }
            if (capture != null) {
                try { capture.join(500); } catch (InterruptedException ignored) { }
            }
            record.release();
        }
        if (echo != null) echo.release();
        if (track != null) track.release();
    }
}
