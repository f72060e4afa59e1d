package ru.zenlevik.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.zenlevik.common.util.Json;
import ru.zenlevik.stubs.StandIn;

/** The CLI as main runs it: LauncherMain.run on a config loaded from -Dskox.launcher.home. */
public class LauncherCliTest {

    @TempDir
    Path home;
    private StandIn standIn;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws IOException {
        standIn = new StandIn(0, 0, Path.of("none"));
        System.setProperty("skox.launcher.home", home.toString());
        System.setProperty("skox.web.default", standIn.webUrl());
        System.setProperty("skox.server.default", "127.0.0.1:" + standIn.gamePort());
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    private int run(String... args) {
        out.reset();
        return new LauncherMain(new PrintStream(out, true, StandardCharsets.UTF_8), LauncherConfig.load()).run(args);
    }

    private String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private long playersOnline() throws IOException {
        return Json.num(new WebApi(standIn.webUrl()).serverStatus(), "playerCount", -1L);
    }

    /** Esc to the focused window, which is the client's (no window manager under Xvfb). */
    public static void escape() throws java.awt.AWTException {
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
    }

    @Test
    void registerStatusPlayLogout() throws Exception {
        assertEquals(0, run("register", "--username", "alice", "--password", "pw"));
        assertTrue(printed().matches("(?s)аккаунт создан: alice \\([0-9a-f-]{36}\\)\nвход выполнен: alice.*"));
        String token = LauncherConfig.load().token;
        assertEquals("alice", new WebApi(standIn.webUrl()).validate(token));

        assertEquals(0, run("status"));
        assertTrue(printed().contains("аккаунт: alice ("));
        assertTrue(printed().contains("токен:   действует"));
        assertTrue(printed().contains("игровой сервер: онлайн, игроков 0, TPS 20.0"));

        assertEquals(0, run("login", "--username", "alice", "--password", "pw"));
        assertEquals(0, run("play", "--print-cmd"));
        assertTrue(printed().contains("ru.zenlevik.client.ClientMain --server 127.0.0.1:" + standIn.gamePort()
                + " --username alice --token " + LauncherConfig.load().token));

        // play waits for the client it starts; the client joins, then Esc closes its window.
        var play = CompletableFuture.supplyAsync(() -> run("play"));
        for (int i = 0; i < 300 && playersOnline() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, playersOnline());
        // The join can land before the window is up, so Esc is pressed until the client is gone.
        for (int i = 0; i < 60 && !play.isDone(); i++) {
            escape();
            Thread.sleep(500);
        }
        assertEquals(0, play.get(1, TimeUnit.SECONDS));
        assertTrue(printed().contains("запуск клиента: alice → 127.0.0.1:"));

        String last = LauncherConfig.load().token;
        assertEquals(0, run("logout"));
        assertEquals("токен сброшен\n", printed());
        assertNull(new WebApi(standIn.webUrl()).validate(last));
        assertEquals(2, run("play"));
        assertEquals("нет токена: сначала login\n", printed());
    }

    @Test
    void refusalsAndUsage() throws Exception {
        assertEquals(2, run("register", "--username", "bob"));
        assertEquals("нужен --password\n", printed());
        assertEquals(2, run("login", "--username", "", "--password", "pw"));
        assertEquals("нужен --username\n", printed());
        assertEquals(0, run("register", "--username", "bob", "--password", "pw"));
        assertEquals(1, run("register", "--username", "bob", "--password", "pw"));
        assertTrue(printed().startsWith("веб отказал: ник занят"));
        assertEquals(1, run("login", "--username", "bob", "--password", "wrong"));
        assertTrue(printed().startsWith("веб отказал: неверный"));

        // The web forgot the token the config still holds.
        new WebApi(standIn.webUrl()).logout(LauncherConfig.load().token);
        assertEquals(1, run("play"));
        assertEquals("токен протух: login заново\n", printed());
        assertEquals(0, run("status"));
        assertTrue(printed().contains("токен:   протух — login заново"));

        assertEquals(2, run("fly"));
        assertTrue(printed().contains("register --username U --password P"));
        assertEquals(2, run());

        standIn.close();
        assertEquals(0, run("status"));
        assertTrue(printed().contains("токен:   веб недоступен ("));
        assertTrue(printed().contains("игровой сервер: веб недоступен ("));
        assertEquals(1, run("login", "--username", "bob", "--password", "pw"));
        assertTrue(printed().startsWith("не вышло: "));
    }
}
