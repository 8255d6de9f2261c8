/*
 * Drives whole calls through the activity and CallService with a Host, then checks three things:
 * the messages the app sent to the server, what the screen and notification show, and the audio,
 * focus and wake-lock state Android is left in. Most tests start from host.inCall(), so each
 * begins signed in with a call already listening. The helpers count and last read the messages the
 * server recorded, by their type field and in arrival order. Steps that depend on timing go
 * through host.until, which idles the main looper and polls until the condition holds.
 */
package com.gartevex.wendy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Spinner;

import com.gartevex.wendy.core.CallLifecycle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 6 to 11 and 15: the call itself, from the first tap to its end. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Counts recorded messages of one type; a message without a type field reads as the empty
     * string and never matches a nonempty type.
     */
    private static long count(Host host, String type) {
        return host.server.received.stream().filter(m -> type.equals(m.optString("type"))).count();
    }

    /**
     * Scans the whole list instead of stopping early, so the latest message of that type wins;
     * null when none was sent.
     */
    private static JSONObject last(Host host, String type) {
        JSONObject found = null;
        for (JSONObject message : host.server.received) if (type.equals(message.optString("type"))) found = message;
        return found;
    }

    @Test
    public void chosenVoiceGoesWithStartAndIsLockedDuringCall() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.signedIn();
            Spinner voice = Host.find(screen.getWindow().getDecorView(), Spinner.class);
            // Index 1 of the voice list is expected to be eve, while the default seen in the
            // permission test is ara.
            voice.setSelection(1);
            host.idle();
            host.call(screen);
            assertEquals("eve", last(host, "start").optString("voice"));
            // Passes only when the spinner is both hidden and disabled during the call.
            assertFalse(voice.isShown() || voice.isEnabled());
            // Changing the selection while the call runs must leave the model's voice as it was at
            // start.
            voice.setSelection(0);
            host.idle();
            assertEquals("eve", host.app.model.voice);
        }
    }

    @Test
    public void startAsksPermissionsThenConnectsAndSendsMicrophone() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.open(host.server.link(false));
            host.until(() -> Host.shows(screen, "Вход выполнен"));
            Host.click(screen, "Начать разговор");
            // Request code 101 is the microphone request; granting it alone does not start the
            // call but asks for another tap.
            assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
            shadowOf(host.app).grantPermissions(Host.PERMISSIONS[0]);
            screen.onRequestPermissionsResult(101, new String[]{Host.PERMISSIONS[0]}, new int[]{0});
            host.idle();
            assertTrue(Host.shows(screen, "Микрофон разрешён. Нажмите «Начать разговор»."));
            Host.click(screen, "Начать разговор");
            // The second tap asks for notifications under code 102; denying it (result -1) still
            // lets the call start.
            assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
            screen.onRequestPermissionsResult(102, new String[]{Host.PERMISSIONS[1]}, new int[]{-1});
            host.call(screen);

            // The call request must carry the stored session cookie and the app's Origin header.
            assertEquals(host.app.sessions.cookie(), host.server.callRequest.getHeader("Cookie"));
            assertEquals("https://wendy.example", host.server.callRequest.getHeader("Origin"));
            JSONObject start = last(host, "start");
            assertEquals("ara", start.optString("voice"));
            assertTrue(start.optBoolean("accept_price"));
            assertEquals("Разговор идёт. Микрофон включён.",
                    host.notification().extras.getString(Notification.EXTRA_TEXT));
            assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
            assertTrue(shadowOf(host.audio).getLastAudioFocusRequest() != null);
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio.getMode());
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, host.audio.getCommunicationDevice().getType());
            // Foreground notification, audio focus, communication mode and wake lock are the same
            // things assertEnded later checks as released.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(host.app.model.aec);
            // More than two appends show the microphone is streaming. Idling the looper for 2.5 s
            // of clock time moves the call timer to 00:02, and because the screen text puts each
            // view on its own line, the status and timer must be adjacent views.
            host.until(() -> count(host, "input_audio_buffer.append") > 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertTrue(Host.shows(screen, "Слушаю вас\n00:02\n"));
        }
    }

    @Test
    public void replyPlaysAndBargeInTruncatesWhatWasHeard() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.inCall();
            // The listener sees every track write and records its byte size. It holds the fourth
            // write until release is counted down, so the second reply stays half-written while
            // the user barges in.
            List<Integer> writes = new CopyOnWriteArrayList<>();
            CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                writes.add(data.length);
                try {
                    if (writes.size() == 4) {
                        entered.countDown();
                        release.await();
                    }
                    // The speaker takes audio only as fast as it plays it.
                    Thread.sleep(data.length / 48);
                } catch (InterruptedException ignored) {
                }
            });
            // 600 ms of speech is 14400 microphone samples. The echo is expected as three
            // 9600-byte writes: at 24000 16-bit samples per second, 9600 bytes last 200 ms, and 3
            // × 9600 = 28800 bytes = 600 ms.
            host.speak(600);
            host.until(() -> host.app.model.transcript.snapshot().size() == 2 && writes.size() == 3);
            assertEquals("Реплика длиной 0.6 с", host.app.model.transcript.snapshot().get(0).text);
            assertEquals(List.of(9600, 9600, 9600), writes);

            // The first delta of the next reply is on the speaker, the rest still queued.
            host.speak(600);
            host.until(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return entered.getCount() == 0 && Host.shows(screen, "Венди говорит");
            });
            // Speaking while the fourth write is held is the barge-in that should send exactly one
            // truncate.
            host.speak(300);
            host.until(() -> last(host, "conversation.item.truncate") != null);
            JSONObject truncate = last(host, "conversation.item.truncate");
            assertEquals("item_wendy_2", truncate.optString("item_id"));
            assertEquals(0, truncate.optInt("content_index"));
            // The expected cut point is one whole 9600-byte delta: 4800 frames × 1000 / 24000 =
            // 200 ms into item_wendy_2.
            assertEquals(9600 / 2 * 1000 / 24000, truncate.optInt("audio_end_ms"));
            assertEquals(1, count(host, "conversation.item.truncate"));
            release.countDown();
            // The rest of the cut reply is dropped; the next reply plays whole.
            host.until(() -> writes.size() == 6);
            // Write four is the held delta. Writes five and six are the 300 ms reply (14400 bytes,
            // split as 9600 + 4800), and the cut reply's other two deltas never appear.
            assertEquals(List.of(9600, 9600, 9600, 9600, 9600, 4800), writes);
            host.idle();
            assertTrue(Host.shows(screen, "Слушаю вас"));

            // A 6 s utterance comes back as 30 deltas at once; its whole echo plays.
            host.speak(6000);
            // 6000 ms gives 30 deltas of 9600 bytes, so writes reach 6 + 30 = 36; four exchanges
            // of two turns each make eight transcript entries.
            host.until(() -> host.app.model.transcript.snapshot().size() > 6);
            host.until(() -> writes.size() == 36 && host.app.model.transcript.snapshot().size() == 8);
            assertEquals("Повторяю реплику длиной 6.0 с", host.app.model.transcript.snapshot().get(7).text);
            assertEquals(CallLifecycle.Phase.ACTIVE, host.app.model.phase);
            assertTrue(Host.shows(screen, "Слушаю вас"));
        }
    }

    @Test
    public void serverAndLimitsEndTheCall() throws Exception {
        try (Host host = new Host()) {
            // A 60 s limit lets the duration check be reached by advancing the clock.
            host.server.maxCallSeconds = 60;
            MainActivity screen = host.inCall();
            // Sent before wendy.error, and only the wendy.error text is waited for here, while the
            // server_error sent later is expected to produce the generic service-error text.
            host.server.call.send("{\"type\":\"error\",\"error\":{\"code\":\"response_cancel_not_active\"}}");
            host.server.call.send("{\"type\":\"wendy.error\",\"message\":\"Голос недоступен.\"}");
            host.until(() -> Host.shows(screen, "Голос недоступен."));
            assertTrue(Host.shows(screen, "Разговор завершён"));

            host.call(screen);
            host.server.call.send("{\"type\":\"error\",\"error\":{\"code\":\"server_error\"}}");
            host.until(() -> Host.shows(screen, "Голосовой сервис сообщил об ошибке. Начните новый звонок."));

            host.call(screen);
            host.server.call.send("{\"type\":\"wendy.ended\",\"reason\":\"Минуты закончились.\"}");
            host.until(() -> Host.shows(screen, "Минуты закончились."));

            host.call(screen);
            // Moving the system clock by the full 60 s limit is expected to end the active call.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            host.until(() -> Host.shows(screen, "Достигнут лимит длительности звонка."));

            Host.click(screen, "Начать разговор");
            host.idle();
            // There is no until between the tap and the clock jump, so 25 s pass before the call
            // becomes active and the connect timeout fires.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
            host.until(() -> Host.shows(screen, "Истекло время подключения. Проверьте сеть и начните новый звонок."));

            host.call(screen);
            // Close code 4401 is expected to sign the user out as well as end the call.
            host.server.call.close(4401, "Session expired");
            host.until(() -> Host.shows(screen, "Соединение закрыто. Начните новый звонок вручную."));
            assertNull(host.app.sessions.cookie());
        }
    }

    @Test
    public void callRefusedBySessionSignsOut() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.signedIn();
            // Overwrites the stored session with another cookie; the assertions expect the call to
            // be refused, the cookie cleared and the sign-in button shown again.
            host.app.sessions.save("__Secure-wendy_session=v1.1.1.1." + "0".repeat(64), 60);
            Host.click(screen, "Начать разговор");
            host.until(() -> Host.shows(screen, "Ошибка соединения. Проверьте сеть и вход через Telegram."));
            assertNull(host.app.sessions.cookie());
            assertTrue(Host.shows(screen, "Войти через Telegram"));
        }
    }

    @Test
    public void muteStopsAndResumesMicrophone() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.inCall();
            Host.click(screen, "Выключить микрофон");
            host.until(() -> Host.shows(screen, "Микрофон выключен"));
            assertEquals("Разговор идёт. Микрофон выключен.",
                    host.notification().extras.getString(Notification.EXTRA_TEXT));
            // The first pause lets appends already in flight arrive; the count must then stay flat
            // for the next 400 ms.
            Thread.sleep(200);
            long muted = count(host, "input_audio_buffer.append");
            Thread.sleep(400);
            assertEquals(muted, count(host, "input_audio_buffer.append"));

            Host.click(screen, "Включить микрофон");
            // More than two new appends after unmuting show that capture resumed.
            host.until(() -> Host.shows(screen, "Слушаю вас") && count(host, "input_audio_buffer.append") > muted + 2);
            assertEquals("Разговор идёт. Микрофон включён.",
                    host.notification().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void outputSwitchesBetweenSpeakerAndEarpiece() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.inCall();
            // The button label names the current output, so tapping it switches to the speaker and
            // the label follows.
            Host.click(screen, "Вывод: телефон / наушники");
            host.until(() -> Host.shows(screen, "Вывод: динамик"));
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, host.audio.getCommunicationDevice().getType());
            Host.click(screen, "Вывод: динамик");
            host.until(() -> Host.shows(screen, "Вывод: телефон / наушники"));
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, host.audio.getCommunicationDevice().getType());
        }
    }

    /** Every way to end a call releases the call and shows why it ended. */
    private static void assertEnded(Host host, MainActivity screen, String reason) {
        // The trailing newline makes the match a whole heading view, not the reason text that
        // starts with the same words.
        host.until(() -> Host.shows(screen, "Разговор завершён\n") && Host.shows(screen, reason));
        assertEquals(CallLifecycle.Phase.ENDED, host.app.model.phase);
        assertEquals(AudioManager.MODE_NORMAL, host.audio.getMode());
        assertTrue(shadowOf(host.audio).getLastAbandonedAudioFocusRequest() != null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(host.notification());
        // The stop message can arrive after the screen updates, so the test waits until it is the
        // last message received.
        host.until(() -> host.server.received.get(host.server.received.size() - 1).optString("type").equals("stop"));
    }

    @Test
    public void everyWayOfEndingReleasesTheCall() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.inCall();
            Host.click(screen, "Завершить разговор");
            assertEnded(host, screen, "Разговор завершён.");

            host.call(screen);
            // The notification's first action, and below it the delete intent, are each expected
            // to end the call the same way the button does.
            host.notification().actions[0].actionIntent.send();
            assertEnded(host, screen, "Разговор завершён.");

            host.call(screen);
            host.notification().deleteIntent.send();
            assertEnded(host, screen, "Разговор завершён.");

            host.call(screen);
            host.speak(300);
            host.until(() -> host.app.model.transcript.characters() > 0);
            // Removing the task also drops the transcript, which is checked by its character count
            // after speech made it nonzero.
            host.service.get().onTaskRemoved(null);
            assertEnded(host, screen, "Приложение закрыто. Разговор завершён.");
            assertEquals(0, host.app.model.transcript.characters());

            host.call(screen);
            host.service.destroy();
            // Cleared so that close does not destroy the same service a second time.
            host.service = null;
            assertEnded(host, screen, "Разговор остановлен Android.");
        }
    }

    @Test
    public void dumpPrintsCallState() throws Exception {
        try (Host host = new Host()) {
            host.inCall();
            host.until(() -> count(host, "input_audio_buffer.append") >= 3);
            StringWriter out = new StringWriter();
            host.service.get().dump(null, new PrintWriter(out, true), new String[0]);
            String[] lines = out.toString().split("\n");
            assertEquals("phase=ACTIVE", lines[0]);
            // At least three appends were seen, and the dump's capture count is expected to be at
            // least as many.
            assertTrue(lines[1], Long.parseLong(lines[1].replace("capture_frames_60ms=", "")) >= 3);
            // No reply has played, so written frames and the playback head are both zero.
            assertEquals("playback_frames_written=0", lines[2]);
            assertEquals("playback_head_frames=0", lines[3]);
            assertEquals("muted=false", lines[4]);
            assertEquals("foreground=true", lines[5]);
            // More than 3,590,000 ms remaining means the call deadline is expected to be nearly an
            // hour away at this point.
            assertTrue(lines[6], Long.parseLong(lines[6].replace("deadline_remaining_ms=", "")) > 3_590_000);
        }
    }
}
