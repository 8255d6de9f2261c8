/*
 * Ends a call with a short exchange, then exercises the after-call draft. Its transcript and a
 * typed note reach the server only after the preview dialog is confirmed, a refused session keeps
 * the note in the app, and deleting the draft or starting a new call discards it. The helpers type
 * into the first EditText found and press the positive button of the latest dialog, idling the
 * looper after each so the screen catches up.
 */
package com.gartevex.wendy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 12 and 13: the transcript and note after a call, saved only with consent, or forgotten. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    /** A call with one exchange of turns, ended with the button. */
    private static MainActivity afterCall(Host host) {
        MainActivity screen = host.inCall();
        // 300 ms of speech gives one user turn and one reply, so two transcript entries exist
        // before the call ends.
        host.speak(300);
        host.until(() -> host.app.model.transcript.snapshot().size() == 2);
        Host.click(screen, "Завершить разговор");
        host.until(() -> Host.shows(screen, "После разговора"));
        return screen;
    }

    private static void type(Host host, MainActivity screen, String note) {
        // Writes into the first EditText on screen, which the tests expect to be the note field.
        Host.find(screen.getWindow().getDecorView(), EditText.class).setText(note);
        host.idle();
    }

    private static void confirm(Host host) {
        // Presses the positive button of whichever dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void transcriptAndNoteAreSavedAfterConsent() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = afterCall(host);
            assertTrue(Host.shows(screen, "Вы: Реплика длиной 0.3 с\n\nВенди: Повторяю реплику длиной 0.3 с\n"));
            type(host, screen, "Люблю утренние прогулки");
            Host.click(screen, "Посмотреть и сохранить");
            // Reads the preview dialog's own view tree, since Host.shows only covers the activity
            // window.
            String preview = Host.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getRootView());
            assertTrue(preview, preview.contains("Заметка:\nЛюблю утренние прогулки"));
            // Nothing is posted before the dialog is confirmed.
            assertTrue(host.server.saved.isEmpty());
            confirm(host);
            host.until(() -> Host.shows(screen,
                    "История разговора сохранена. Заметка добавлена в долгосрочную память Венди.\n"));
            JSONObject saved = host.server.saved.get(0);
            assertTrue(saved.getBoolean("consent"));
            assertEquals("Люблю утренние прогулки", saved.getString("note"));
            assertEquals("user", saved.getJSONArray("transcript").getJSONObject(0).getString("role"));
            assertEquals("Повторяю реплику длиной 0.3 с", saved.getJSONArray("transcript").getJSONObject(1).getString("text"));
        }
    }

    @Test
    public void saveRefusals() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.inCall();
            Host.click(screen, "Завершить разговор");
            host.until(() -> Host.shows(screen, "После разговора"));
            Host.click(screen, "Посмотреть и сохранить");
            // With no turns and no note, the save button only shows a message dialog.
            assertEquals("Пока нечего сохранять.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            type(host, screen, "Заметка");
            // With the cookie replaced, the save is expected to be refused: the user is signed
            // out, the note stays in the model and nothing reaches the server.
            host.app.sessions.save("__Secure-wendy_session=v1.1.1.1." + "0".repeat(64), 60);
            Host.click(screen, "Посмотреть и сохранить");
            confirm(host);
            host.until(() -> Host.shows(screen, "Сохранение не подтверждено. Черновик остался в памяти приложения."));
            assertFalse(host.app.model.authenticated);
            assertEquals(null, host.app.sessions.cookie());
            assertEquals("Заметка", host.app.model.note);
            assertTrue(host.server.saved.isEmpty());
        }
    }

    @Test
    public void draftIsForgottenOnRequest() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = afterCall(host);
            type(host, screen, "Заметка");
            Host.click(screen, "Удалить черновик");
            host.idle();
            // Deleting clears the note and transcript, leaving the screen's empty-transcript text.
            assertTrue(Host.shows(screen, "Автоматическая расшифровка не получена. Можно сохранить свою заметку.\n\n"));
            assertEquals("", host.app.model.note);
            assertEquals(0, host.app.model.transcript.characters());
        }
    }

    @Test
    public void newCallAsksBeforeDroppingDraft() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = afterCall(host);
            Host.click(screen, "Начать разговор");
            host.idle();
            // Starting a new call while a draft exists asks first, and the transcript stays on
            // screen until the dialog is confirmed.
            assertEquals("Начать новый разговор?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(Host.shows(screen, "Вы: Реплика длиной 0.3 с"));
            confirm(host);
            host.until(() -> Host.shows(screen, "Слушаю вас"));
            assertEquals(0, host.app.model.transcript.characters());
        }
    }
}
