/*
 * Robolectric tests that start MainActivity through Host and check the signed-out screen, Telegram
 * sign-in links, the status check and the session kept in host.app.sessions. Each test opens Host
 * in try-with-resources, so it is closed when the test ends, even after a failed assertion.
 * Sign-in links come from host.server.link, which registers a fresh single-use ticket. A screen
 * shows the result only after the exchange with the server, so assertions wait with host.until.
 * The screen is read as one newline-joined string, so a contains check also proves the order of
 * adjacent lines.
 */
package com.gartevex.wendy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 5 and 14: the first screen, signing in, the status check and the stored session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void launcherShowsSignedOutScreen() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.launch(new Intent(Intent.ACTION_MAIN));
            host.idle();
            String text = Host.screen(screen);
            // The first launch, with no stored session, must show the name, the greeting and the
            // sign-in prompt as consecutive lines.
            assertTrue(text, text.contains("Венди\nМожно говорить. Я рядом.\nВойдите через Telegram\n"));
            // Before any sign-in, the tariff line already shows $0.08 per minute and a 60-minute
            // cap.
            assertTrue(text, text.contains("$0.08 / мин · максимум 60 минут\nГолос Ara\nВойти через Telegram\n"));
            ImageView portrait = Host.find(screen.getWindow().getDecorView(), ImageView.class);
            // The portrait must be built from the R.drawable.wendy resource, not just any image.
            assertEquals(R.drawable.wendy, shadowOf(portrait.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void signInButtonOpensTelegramOrSaysWhereToGo() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.launch(new Intent(Intent.ACTION_MAIN));
            Host.click(screen, "Войти через Telegram");
            // By Robolectric's default no handler is checked, so the first tap is simply recorded
            // as a VIEW intent for the bot link.
            Intent telegram = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, telegram.getAction());
            assertEquals("https://t.me/calm_voice_demo_bot", telegram.getDataString());

            // From here Robolectric throws ActivityNotFoundException for intents that no activity
            // resolves, as on a device without Telegram. The second tap must then show where to
            // find the bot instead of failing.
            shadowOf(host.app).checkActivities(true);
            Host.click(screen, "Войти через Telegram");
            host.idle();
            assertTrue(Host.shows(screen, "Откройте @calm_voice_demo_bot в Telegram и нажмите кнопку звонка."));
        }
    }

    @Test
    public void signInLinkExchangesTicketAtLaunchAndInRunningApp() throws Exception {
        try (Host host = new Host()) {
            // A link made with false carries a ticket that does not ask for a call, so the
            // exchange only signs in and the screen lands on the ready state.
            MainActivity screen = host.open(host.server.link(false));
            host.until(() -> Host.shows(screen, "Вход выполнен. Начните разговор кнопкой."));
            assertTrue(Host.shows(screen, "Готова к разговору\n00:00\n$0.08 / мин · максимум 60 минут\nГолос Ara\nНачать разговор\n"));
            String first = host.app.sessions.cookie();
            assertTrue(first.startsWith("__Secure-wendy_session=v1."));

            // A second fresh link sent to the running activity must trigger a new exchange.
            // Waiting for the stored cookie to change proves the old session was replaced, since
            // the server issues a new random cookie each time.
            host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host.server.link(false))));
            host.until(() -> !first.equals(host.app.sessions.cookie()));
            host.until(() -> Host.shows(screen, "Вход выполнен. Начните разговор кнопкой."));
        }
    }

    @Test
    public void badLinksAreRefusedAndHistoryIsNotReplayed() throws Exception {
        try (Host host = new Host()) {
            // A ticket this short fails the link format check, so the screen reports an invalid
            // link.
            MainActivity screen = host.open("https://wendy.example/native/open#ticket=short");
            assertTrue(Host.shows(screen, "Ссылка входа недействительна. Откройте новую ссылку через Telegram."));

            String link = host.server.link(false);
            host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            host.until(() -> Host.shows(screen, "Вход выполнен"));
            // Replaying the same link fails because the server removes a ticket on its first
            // exchange. The refused exchange also leaves no stored cookie, so the session from the
            // first use is gone as well.
            host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            host.until(() -> Host.shows(screen, "Ссылка истекла или уже использована. Откройте новую ссылку в Telegram."));
            assertNull(host.app.sessions.cookie());

            String unused = host.server.link(false);
            // An intent relaunched from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and
            // must not start an exchange; otherwise an old link would be replayed on every reopen.
            MainActivity recents = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(unused))
                    .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
            host.idle();
            assertFalse(Host.shows(recents, "Вхожу через Telegram"));
            // Opening the same link normally still signs in, which shows that the history launch
            // left the ticket unused.
            host.open(unused);
            host.until(() -> host.app.sessions.cookie() != null);
        }
    }

    @Test
    public void signInLinkAskingForCallStartsItWithoutTap() throws Exception {
        try (Host host = new Host()) {
            host.grant();
            // A link made with true gets start_call back from the exchange, so the call starts
            // with no tap; the server records "start" as the first socket message.
            MainActivity screen = host.open(host.server.link(true));
            host.until(() -> Host.shows(screen, "Слушаю вас"));
            assertEquals("start", host.server.received.get(0).optString("type"));
        }
    }

    @Test
    public void statusCheckDecidesReadiness() throws Exception {
        try (Host host = new Host()) {
            // With ready set to false, the status reply reports the voice channel as unavailable;
            // setting it back and checking again restores the ready screen.
            host.server.ready = false;
            MainActivity screen = host.signedIn();
            Host.click(screen, "Проверить связь");
            host.until(() -> Host.shows(screen, "Голосовой канал сейчас недоступен. Попробуйте позже.\n"));
            host.server.ready = true;
            Host.click(screen, "Проверить связь");
            host.until(() -> Host.shows(screen, "Готова к разговору\n00:00\n$0.08 / мин · максимум 60 минут\nГолос Ara\nНачать разговор\n"));

            // Stopping the server makes the next status request fail at the network level. Pausing
            // and resuming the activity runs the check again, and the error must keep the retry
            // button.
            host.server.stop();
            host.activity.pause().resume();
            host.until(() -> Host.shows(screen, "Не удалось проверить связь. Проверьте интернет и повторите."));
            assertTrue(Host.shows(screen, "Проверить связь"));
        }
    }

    @Test
    public void refusedSessionSignsOut() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.signedIn();
            // A well-formed cookie that the server never issued makes the next status check get
            // 401. The app must then return to the signed-out screen and empty the store.
            host.app.sessions.save("__Secure-wendy_session=v1.1.1.1." + "0".repeat(64), 60);
            host.activity.pause().resume();
            host.until(() -> Host.shows(screen, "Сессия истекла. Войдите через Telegram."));
            assertTrue(Host.shows(screen, "Войдите через Telegram\n"));
            assertNull(host.app.sessions.cookie());
        }
    }

    @Test
    public void sessionSurvivesRestartUntilItExpires() throws Exception {
        try (Host host = new Host()) {
            // Non-default settings must appear after a restart: 1800 seconds become a 30-minute
            // cap and 0.12 the per-minute price, while expiresIn of 2 gives a two-second session.
            host.server.price = 0.12;
            host.server.maxCallSeconds = 1800;
            host.server.expiresIn = 2;
            host.signedIn().finish();
            // A new SessionStore and a cleared authenticated flag leave the relaunch only what was
            // persisted, as after a process restart.
            host.app.sessions = new SessionStore(host.app);
            host.app.model.authenticated = false;
            MainActivity restarted = host.launch(new Intent(Intent.ACTION_MAIN));
            host.until(() -> Host.shows(restarted, "Готова к разговору\n00:00\n$0.12 / мин · максимум 30 минут\n"));

            // 2100 ms outlasts the 2-second session by 100 ms, so the next launch must treat the
            // stored cookie as expired and show the signed-out screen.
            Thread.sleep(2100);
            MainActivity later = host.launch(new Intent(Intent.ACTION_MAIN));
            host.idle();
            assertTrue(Host.shows(later, "Войдите через Telegram\n"));
            assertTrue(Host.shows(later, "Войти через Telegram\n"));
        }
    }
}
