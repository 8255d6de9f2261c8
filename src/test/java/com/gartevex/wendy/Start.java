package com.gartevex.wendy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app in its host with the stand-in server running. It opens a fresh sign-in link as
 * Telegram would and prints what the screen then shows. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            MainActivity screen = host.open(host.server.link(false));
            host.until(() -> Host.shows(screen, "Вход выполнен"));
            System.out.println(Host.screen(screen));
        }
    }
}
