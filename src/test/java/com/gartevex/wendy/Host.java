/*
 * Sets up a Robolectric run for the call tests. It starts the local WendyServer, registers an
 * earpiece and a speaker as communication devices plus an echo-canceler effect, and gives the
 * microphone a source that paces reads in real time and plays queued speech as a loud square wave.
 * Tests drive the app through launch, signedIn, inCall and call, and find and click views by class
 * or label. They wait with until, whose idle step also delivers every started-service intent to a
 * single CallService; close destroys that service and stops the server.
 */
package com.gartevex.wendy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import example.wendy.WendyServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part of a run, as Android does it for the app: the stand-in server, permissions, an
 * earpiece, a speaker and an echo canceler, a microphone paced like a real one, started services handed to one
 * CallService, and the main looper idled while replies come in.
 */
final class Host implements AutoCloseable {
    /**
     * Index 0 is the microphone and index 1 notifications; CallTest grants them one at a time.
     */
    static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"};
    final WendyServer server = new WendyServer();
    final WendyApp app = (WendyApp) RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);
    ActivityController<MainActivity> activity;
    ServiceController<CallService> service;
    /** Samples of speech the microphone has still to give; silence after them. */
    private final AtomicInteger speech = new AtomicInteger();
    /**
     * Start ids handed to the service, raised by one for each delivered intent.
     */
    private int starts;

    Host() throws Exception {
        server.start();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "Echo canceler", "Host"));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as the read would take at 24000 samples per second (2400
                    // samples take 100 ms), so capture runs near real time.
                    Thread.sleep(size * 1000L / 24000);
                } catch (InterruptedException e) {
                    // An interrupted read returns nothing and leaves the queued speech untouched.
                    return 0;
                }
                // getAndUpdate takes up to size samples from the speech count, floored at zero,
                // and returns what was left before; with 14400 left and a 2400-sample read, 2400
                // samples are loud and 12000 remain.
                int loud = Math.min(size, speech.getAndUpdate(left -> Math.max(0, left - size)));
                // Loud samples alternate between +8000 and -8000, and the rest of the read is
                // silence.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i >= loud ? 0 : i % 2 == 0 ? 8000 : -8000);
                return size;
            }
        });
    }

    void grant() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** The activity as the launcher or a VIEW link starts it. */
    MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get();
    }

    MainActivity open(String link) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Signed in with a fresh link, permissions granted, ready to call. */
    MainActivity signedIn() {
        grant();
        MainActivity screen = open(server.link(false));
        // Waits until the sign-in link has been accepted before returning.
        until(() -> shows(screen, "Вход выполнен"));
        return screen;
    }

    /** A call that has become active, started with the button. */
    MainActivity inCall() {
        return call(signedIn());
    }

    MainActivity call(MainActivity screen) {
        click(screen, "Начать разговор");
        until(() -> shows(screen, "Слушаю вас"));
        return screen;
    }

    void speak(int milliseconds) {
        // At 24 samples per millisecond, 600 ms adds 14400 samples.
        speech.addAndGet(milliseconds * 24);
    }

    /** Idles the main looper and hands started services on until done holds, for up to 10 s. */
    void until(BooleanSupplier done) {
        long limit = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            // The condition is checked after every idle, so one that already holds returns without
            // sleeping.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > limit) fail("Timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each service start the app requested is delivered here to one CallService, created on
        // first use, with rising start ids.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CallService.class).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
    }

    Notification notification() {
        // The call notification is looked up under id 71, and the tests expect null once it is
        // cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(71);
    }

    /** The text the screen shows, view by view. */
    static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    static String screen(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    static boolean shows(Activity activity, String text) {
        return screen(activity).contains(text);
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view is skipped along with its whole subtree, so shows only sees what is
        // visible.
        if (!view.isShown()) return;
        // Each TextView, buttons included, adds its text and a newline, which lets tests match
        // adjacent views by putting newlines in the expected text.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** The first view of that class on the screen. */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first match in child order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity activity, String label) {
        if (!click(activity.getWindow().getDecorView(), label)) fail("No button " + label);
    }

    private static boolean click(View view, String label) {
        // Only a shown Button with exactly this label is clicked, and performClick's result is
        // returned.
        if (view instanceof Button && view.isShown() && label.equals(((Button) view).getText().toString()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    @Override
    public void close() throws Exception {
        // The service is destroyed before the server stops.
        if (service != null) service.destroy();
        server.stop();
    }
}
