package ru.zenlevik.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.zenlevik.launcher.LauncherCliTest;
import ru.zenlevik.launcher.LauncherConfig;
import ru.zenlevik.launcher.WebApi;
import ru.zenlevik.stubs.StandIn;

/** The window as LauncherMain opens it, built through its package-private constructor. */
class LauncherWindowTest {

    @TempDir
    Path home;
    private StandIn standIn;
    private LauncherWindow window;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn(0, 0, Path.of("none"));
        System.setProperty("skox.launcher.home", home.toString());
        System.setProperty("skox.web.default", standIn.webUrl());
        System.setProperty("skox.server.default", "127.0.0.1:" + standIn.gamePort());
        SwingUtilities.invokeAndWait(() -> window = new LauncherWindow(LauncherConfig.load()));
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /** A private member of the window or a widget, read as the test sees it. */
    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws ReflectiveOperationException {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private void click(String button, String login, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                if (login != null) {
                    this.<Widgets.Field>get(window, "loginField").input().setText(login);
                    this.<Widgets.Field>get(window, "passField").input().setText(password);
                }
                this.<Widgets.FlatButton>get(window, button).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits on the EDT until the check holds. */
    private static void eventually(Callable<Boolean> check) throws Exception {
        boolean[] ok = {false};
        for (int i = 0; i < 300 && !ok[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = check.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        assertTrue(ok[0]);
    }

    private String text(String label) throws ReflectiveOperationException {
        return this.<JLabel>get(window, label).getText();
    }

    private boolean onHomeCard() throws ReflectiveOperationException {
        return this.<JPanel>get(window, "right").getComponent(1).isVisible();
    }

    @Test
    void signInPlayAndSwitchAccount() throws Exception {
        window.startStatusPolling();
        eventually(() -> "ОНЛАЙН · В ИГРЕ 0".equals(get(get(window, "statusPill"), "text")));

        click("loginBtn", "", "");
        eventually(() -> text("authError").contains("нужны логин и пароль"));
        assertEquals(true, get(get(window, "loginField"), "error"));
        assertEquals(true, get(get(window, "passField"), "error"));

        click("registerBtn", "carol", "pw");
        eventually(this::onHomeCard);
        assertEquals("CAROL", text("homeName"));
        assertTrue(text("homeServer").endsWith("127.0.0.1:" + standIn.gamePort()));
        String token = LauncherConfig.load().token;
        assertEquals("carol", new WebApi(standIn.webUrl()).validate(token));

        // Играть: the client's output goes to client.log; Esc closes it and the window says so.
        click("playBtn", null, null);
        Path log = home.resolve("client.log");
        eventually(() -> Files.exists(log) && Files.readString(log).contains("в игре: carol"));
        eventually(() -> text("homeState").contains("игра запущена"));
        eventually(() -> {
            LauncherCliTest.escape();
            return text("homeState").contains("игра завершена");
        });

        click("logoutBtn", null, null);
        eventually(() -> !onHomeCard());
        assertEquals("carol", this.<Widgets.Field>get(window, "loginField").text());
        assertEquals("", LauncherConfig.load().token);
        eventually(() -> new WebApi(standIn.webUrl()).validate(token) == null);
    }

    @Test
    void refusalsShowOnTheCards() throws Exception {
        click("registerBtn", "dave", "pw");
        eventually(this::onHomeCard);
        click("logoutBtn", null, null);
        click("loginBtn", "dave", "wrong");
        eventually(() -> text("authError").contains("неверный логин или пароль"));

        click("loginBtn", "dave", "pw");
        eventually(this::onHomeCard);
        new WebApi(standIn.webUrl()).logout(LauncherConfig.load().token);
        click("playBtn", null, null);
        eventually(() -> !onHomeCard() && text("authError").contains("сессия истекла"));

        standIn.close();
        window.startStatusPolling();
        eventually(() -> "ВЕБ НЕДОСТУПЕН".equals(get(get(window, "statusPill"), "text")));
    }

    @Test
    void iconsHoldTheWholeCube() {
        // The sizes open() gives the frame: the cube's lower tip sits above the bottom margin.
        for (int size : new int[] {16, 32, 64}) {
            BufferedImage icon = Widgets.cubeIcon(size);
            assertTrue(icon.getRGB(size / 2, size - 4) >>> 24 != 0, "tip at " + size);
            assertEquals(0, icon.getRGB(size / 2, size - 1) >>> 24, "margin at " + size);
        }
    }
}
