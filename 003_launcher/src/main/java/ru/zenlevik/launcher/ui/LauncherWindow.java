package ru.zenlevik.launcher.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.zenlevik.common.util.Json;
import ru.zenlevik.launcher.ClientUpdate;
import ru.zenlevik.launcher.GameLaunch;
import ru.zenlevik.launcher.LauncherConfig;
import ru.zenlevik.launcher.WebApi;

/**
 * The client window. Two views of one window: logged-out (sign in /
 * create the account) and logged-in (who is playing + the one big button).
 *
 * <p>The brand column is painted as a blueprint sheet; every control is
 * one of {@link Widgets}.
 *
 * <p>All network work runs off the EDT ({@code async}); the auth buttons are
 * disabled while a request is in flight so a second login cannot queue up
 * behind the first.
 */
public final class LauncherWindow {

    /**
     * Card keys must match exactly between right.add(...) and showCard(...); an unknown key makes
     * CardLayout.show do nothing.
     */
    private static final String CARD_AUTH = "auth";
    private static final String CARD_HOME = "home";

    private final LauncherConfig config;

    /**
     * The frame this window lives in: kept so play can minimize the launcher
     * while the game runs and so watch() can restore and focus it once the
     * game exits.
     */
    private JFrame frame;

    private final JPanel root = new JPanel(new BorderLayout());
    private final CardLayout cards = new CardLayout();
    private final JPanel right = new JPanel(cards);

    // Brand column bits the poller repaints.
    private final Widgets.Pill statusPill = new Widgets.Pill();

    // Auth card.
    private final Widgets.Field loginField = new Widgets.Field("Логин", false);
    private final Widgets.Field passField = new Widgets.Field("Пароль", true);
    private final JLabel authError = wrapLabel(Theme.DANGER);
    final Widgets.FlatButton loginBtn = new Widgets.FlatButton("Войти", Widgets.Kind.PRIMARY);
    private final Widgets.FlatButton registerBtn =
        new Widgets.FlatButton("Создать аккаунт", Widgets.Kind.OUTLINE);

    // Home card.
    private final JLabel homeName = new JLabel();
    private final JLabel homeUuid = new JLabel();
    private final JLabel homeServer = new JLabel();
    private final JLabel homeState = wrapLabel(Theme.MUTED);
    private final Widgets.FlatButton playBtn = new Widgets.FlatButton("Играть", Widgets.Kind.PRIMARY);
    private final Widgets.FlatButton logoutBtn = new Widgets.FlatButton("Сменить аккаунт", Widgets.Kind.GHOST);

    LauncherWindow(LauncherConfig config) {
        this.config = config;
        root.add(buildBrandPanel(), BorderLayout.WEST);

        right.setBackground(Theme.DEEP);
        right.add(buildAuthCard(), CARD_AUTH);
        right.add(buildHomeCard(), CARD_HOME);
        root.add(right, BorderLayout.CENTER);

        // The last username stays in the config after logout, so the login field comes up filled
        // in.
        loginField.input().setText(config.username);
        refreshHome();
        // A blank token is the only "logged out" signal; play() and logout() clear it and save, so
        // the next start opens the auth card.
        showCard(config.token.isBlank() ? CARD_AUTH : CARD_HOME);
    }

    public static void open(LauncherConfig config) {
        SwingUtilities.invokeLater(() -> {
            var w = new LauncherWindow(config);
            var f = new JFrame("SKOX Industry");
            // Set before anything can call play(). A window built without open() has no frame,
            // which is why play() and watch() check for null.
            w.frame = f;
            f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            f.setContentPane(w.root);
            f.setSize(960, 580);
            f.setMinimumSize(new Dimension(840, 540));
            f.setLocationRelativeTo(null);
            f.setIconImages(List.of(
                Widgets.cubeIcon(16), Widgets.cubeIcon(32), Widgets.cubeIcon(64)));
            // Enter sends the login: a root-pane default fires from wherever focus is.
            f.getRootPane().setDefaultButton(w.loginBtn);
            // Polling starts before the frame is shown. Until the first answer arrives, the pill
            // keeps the placeholder set in buildBrandPanel.
            w.startStatusPolling();
            f.setVisible(true);
        });
    }

    // ---- cards ----------------------------------------------------------

    private JComponent buildBrandPanel() {
        // The rail is blueprint paper: a faint grid, the mark, the wordmark,
        // an orange registration stripe and the version line at the foot.
        JPanel brand = new JPanel(new GridBagLayout()) {
            @Override protected void paintComponent(Graphics g) {
                // Paint on a copy so the clip, stroke and font changes do not leak into the
                // children's painting. The copy is disposed at the end.
                var g2 = (Graphics2D) g.create();
                Widgets.paintBlueprint(g2, getWidth(), getHeight());
                Widgets.applyHints(g2);

                int x = 36;
                // Cube + wordmark near the top of the column.
                Widgets.CubeMark.paintCube(g2, x, 42, 40);
                Widgets.paintWordmark(g2, x + 56, 78, Theme.display(42));

                g2.setFont(Theme.tracked(Theme.mono(13), 0.42));
                g2.setColor(Theme.MUTED);
                g2.drawString("INDUSTRY", x + 58, 100);

                // One orange registration stripe under the wordmark.
                g2.setClip(x, 124, 150, 6);
                g2.setColor(Theme.ORANGE);
                g2.setStroke(new BasicStroke(7f));
                // The loop starts 8 px left of the band so that the left edge is hatched too. With
                // x = 36, sx runs 28, 40, … 172.
                for (int sx = x - 8; sx < x + 150; sx += 12) {
                    g2.drawLine(sx, 132, sx + 10, 122);
                }
                // The clip is removed before the version line, which sits far outside the band.
                g2.setClip(null);

                g2.setFont(Theme.mono(11));
                g2.setColor(Theme.MUTED);
                // The version line is drawn 76 px above the foot, clear of the status pill
                // anchored 30 px from the bottom.
                g2.drawString("клиент 0.1.0 · " + host(config.webUrl), x, getHeight() - 76);
                g2.dispose();
            }
        };
        // Only the width counts here. BorderLayout.WEST stretches the column to the full height
        // regardless of the 0.
        brand.setPreferredSize(new Dimension(340, 0));
        var c = new GridBagConstraints();
        // Both weights are 1 and the anchor is SOUTHWEST, so the only child is pushed into the
        // bottom-left corner.
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets = new Insets(0, 34, 30, 0);
        statusPill.set("СЕРВЕР…", Theme.MUTED);
        brand.add(statusPill, c);
        return brand;
    }

    private static String host(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("/.*$", "");
    }

    private JComponent buildAuthCard() {
        var col = column();
        col.add(title("ВХОД"));
        col.add(gap(6));
        col.add(mutedMono("АККАУНТ SKOX — ОДИН НА САЙТ И ИГРУ"));
        col.add(gap(26));
        col.add(field(loginField));
        col.add(gap(14));
        col.add(field(passField));
        col.add(gap(10));
        col.add(left(authError));
        col.add(gap(14));
        col.add(fullWidth(loginBtn, 42));
        col.add(gap(10));
        col.add(fullWidth(registerBtn, 42));
        loginBtn.addActionListener(e -> doAuth(false));
        registerBtn.addActionListener(e -> doAuth(true));
        return center(col);
    }

    private JComponent buildHomeCard() {
        var col = column();
        col.add(mutedMono("НА СВЯЗИ"));
        col.add(gap(4));
        homeName.setFont(Theme.display(30));
        homeName.setForeground(Theme.TEXT);
        col.add(left(homeName));
        col.add(gap(2));
        homeUuid.setFont(Theme.mono(11));
        homeUuid.setForeground(Theme.MUTED);
        col.add(left(homeUuid));
        col.add(gap(22));
        homeServer.setFont(Theme.mono(13));
        homeServer.setForeground(Theme.TEXT);
        col.add(left(homeServer));
        col.add(gap(18));
        col.add(fullWidth(playBtn, 52));
        col.add(gap(12));
        col.add(left(homeState));
        col.add(gap(18));
        col.add(fullWidth(logoutBtn, 36));
        playBtn.addActionListener(e -> play());
        logoutBtn.addActionListener(e -> logout());
        return center(col);
    }

    // ---- actions --------------------------------------------------------

    /** Required-field highlighting, then the request. Registration logs in as soon as it lands. */
    private void doAuth(boolean register) {
        // The login is trimmed but the password is not, so spaces in a password are kept.
        String login = loginField.text().trim();
        String password = passField.text();
        // Both fields are flagged independently, so a single attempt marks every empty field at
        // once.
        loginField.setError(login.isBlank());
        passField.setError(password.isBlank());
        if (login.isBlank() || password.isBlank()) {
            authError.setText(html("нужны логин и пароль"));
            return;
        }
        // The buttons are re-enabled on both the success and the failure path.
        authBusy(true);
        authError.setText(" ");
        async(() -> {
            WebApi api = new WebApi(config.webUrl);
            // If registration throws, login is not attempted and the error goes to the fail
            // handler.
            if (register) {
                api.register(login, password);
            }
            return api.login(login, password);
        },
            auth -> {
                config.username = auth.username();
                config.uuid = auth.uuid();
                config.token = auth.token();
                // The session is saved before the view switches. The password is then cleared from
                // the field.
                config.save();
                passField.input().setText("");
                loginField.setError(false);
                passField.setError(false);
                refreshHome();
                homeState.setText(" ");
                showCard(CARD_HOME);
                // The buttons are re-enabled even though the card changes, so they work after a
                // later logout.
                authBusy(false);
            },
            error -> {
                authError.setText(html(reason(error)));
                authBusy(false);
            });
    }

    private void authBusy(boolean busy) {
        loginBtn.setEnabled(!busy);
        registerBtn.setEnabled(!busy);
    }

    /**
     * Revalidate the session, start the game, stay alive while it runs.
     * Only a confirmed-dead session returns the user to the login screen.
     */
    private void play() {
        // Play stays disabled until the game exits or launch fails; watch() and the fail handler
        // re-enable it.
        playBtn.setEnabled(false);
        homeState.setForeground(Theme.MUTED);
        homeState.setText(html("проверяю сессию…"));
        // Progress is shown inside the launcher (homeState); the game's output
        // goes to client.log next to the config.
        Path log = config.path().getParent().resolve("client.log");
        async(() -> {
            // A null validation is turned into a 401 so the fail handler treats it like a rejected
            // token. Network errors stay on the home card.
            if (new WebApi(config.webUrl).validate(config.token) == null) {
                throw new WebApi.ApiException(401, "сессия истекла — войдите заново");
            }
            Path gameDir = ClientUpdate.gameDir();
            // A null game directory skips the client update entirely.
            if (gameDir != null) {
                setStateAsync("проверяю обновления клиента…");
                String synced = ClientUpdate.syncOrFallback(
                    config.webUrl, gameDir, this::setStateAsync);
                setStateAsync(synced);
            }
            var pb = new ProcessBuilder(GameLaunch.command(config));
            // stderr is merged into stdout and both go to a file. The child never blocks on an
            // unread pipe, and each launch truncates client.log.
            pb.redirectErrorStream(true);
            pb.redirectOutput(log.toFile());
            return pb.start();
        },
            process -> {
                homeState.setText(html("игра запущена"));
                // Minimize the launcher for the session; watch() brings it back.
                if (frame != null) {
                    frame.setState(Frame.ICONIFIED);
                }
                watch(process);
            },
            error -> {
                playBtn.setEnabled(true);
                if (error instanceof WebApi.ApiException api && api.status == 401) {
                    // Only an expired session sends the user back to login.
                    config.token = "";
                    config.save();
                    authError.setText(html(reason(error)));
                    showCard(CARD_AUTH);
                } else {
                    homeState.setForeground(Theme.DANGER);
                    homeState.setText(html(reason(error)));
                }
            });
    }

    /** Progress text from the worker thread → EDT (homeState is a Swing label). */
    private void setStateAsync(String text) {
        // invokeLater is FIFO. Progress posted here always lands before the "игра запущена" text
        // from the ok callback.
        SwingUtilities.invokeLater(() -> homeState.setText(html(text)));
    }

    private void watch(Process process) {
        // On failure only the button comes back; the frame stays iconified.
        async(process::waitFor,
            code -> {
                playBtn.setEnabled(true);
                homeState.setForeground(code == 0 ? Theme.MUTED : Theme.DANGER);
                homeState.setText(html(code == 0
                    ? "игра завершена"
                    : "клиент завершился с кодом " + code + " — детали в client.log"));
                // Restore from the iconified state first, otherwise toFront() alone
                // leaves it in the taskbar.
                if (frame != null) {
                    frame.setState(Frame.NORMAL);
                    frame.toFront();
                }
            },
            error -> playBtn.setEnabled(true));
    }

    private void logout() {
        // The token is captured and the cleared config is saved first, so the local logout holds
        // even if the server call fails. The UI does not wait for the request.
        String token = config.token;
        config.token = "";
        config.save();
        // Best effort: a failed server-side logout is ignored.
        async(() -> {
            // Only an IOException is swallowed inside the job; anything else reaches the empty
            // fail handler.
            if (!token.isBlank()) {
                try {
                    new WebApi(config.webUrl).logout(token);
                } catch (IOException ignored) {
                }
            }
            return null;
        },
            ok -> {
            }, error -> {
            });
        loginField.input().setText(config.username);
        authError.setText(" ");
        showCard(CARD_AUTH);
    }

    // ---- view state -----------------------------------------------------

    private void refreshHome() {
        // Upper-casing is for display only; the config keeps the original case.
        homeName.setText(config.username.toUpperCase());
        homeUuid.setText(config.uuid);
        homeServer.setText("СЕРВЕР · " + config.server);
    }

    void showCard(String name) {
        cards.show(right, name);
    }

    // ---- server poller --------------------------------------------------

    /** The live pill: web answers → game answers → is anyone in. Every 15 s. */
    void startStatusPolling() {
        var poller = new Thread(() -> {
            while (true) {
                String text;
                Color dot;
                try {
                    var st = new WebApi(config.webUrl).serverStatus();
                    // A missing playerCount shows as 0.
                    if (Json.flag(st, "online")) {
                        text = "ОНЛАЙН · В ИГРЕ " + Json.num(st, "playerCount", 0L);
                        dot = Theme.SUCCESS;
                    } else {
                        text = "СЕРВЕР ОФЛАЙН";
                        dot = Theme.DANGER;
                    }
                } catch (IOException e) {
                    text = "ВЕБ НЕДОСТУПЕН";
                    dot = Theme.MUTED;
                }
                // These are final copies for the lambda, since text and dot are assigned on
                // several branches.
                String t = text;
                Color d = dot;
                SwingUtilities.invokeLater(() -> statusPill.set(t, d));
                try {
                    // The first poll runs immediately, then every 15 s.
                    Thread.sleep(15_000);
                } catch (InterruptedException e) {
                    // An interrupt is the only way out of the loop. The thread is a daemon, so it
                    // never holds the JVM open.
                    return;
                }
            }
        }, "skox-status");
        poller.setDaemon(true);
        poller.start();
    }

    // ---- package access -------------------------------------------------

    /** Sets the status pill directly, without polling. */
    void previewStatus(String text, Color dot) {
        // This does not hop to the EDT as the poller does; call it from there.
        statusPill.set(text, dot);
    }

    /** The window's content pane. */
    JPanel root() {
        return root;
    }

    // ---- small builders --------------------------------------------------

    /** A transparent, left-aligned vertical stack. */
    private static JPanel column() {
        var col = new JPanel();
        col.setOpaque(false);
        // BoxLayout needs its target container, so the layout can only be set after the panel
        // exists.
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        return col;
    }

    /**
     * Centres the card's column vertically in a GridBagLayout, stretched
     * horizontally between fixed side insets.
     */
    private static JComponent center(JPanel col) {
        var wrap = new JPanel(new GridBagLayout());
        wrap.setBackground(Theme.DEEP);
        var c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        // No weighty is set, so the column keeps its height and is centred vertically.
        c.insets = new Insets(0, 64, 0, 64);
        wrap.add(col, c);
        return wrap;
    }

    private static JLabel title(String text) {
        var l = new JLabel(text);
        l.setFont(Theme.display(26));
        l.setForeground(Theme.TEXT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel mutedMono(String text) {
        var l = new JLabel(text);
        l.setFont(Theme.tracked(Theme.mono(11), 0.1));
        l.setForeground(Theme.MUTED);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel wrapLabel(Color color) {
        // A single space keeps the label's line height, so the card does not jump when a message
        // appears.
        var l = new JLabel(" ");
        l.setFont(Theme.ui(13));
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** Fixed-width HTML: messages wrap instead of stretching the card. */
    private static String html(String text) {
        // & is escaped first, or the &lt; entities would be escaped a second time: "a<b & c"
        // becomes "a&lt;b &amp; c".
        return "<html><body style='width: 300px'>"
            + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>";
    }

    private static Component gap(int h) {
        // BoxLayout shifts children whose alignments differ, so even the struts are left-aligned.
        Component s = Box.createVerticalStrut(h);
        if (s instanceof JComponent jc) {
            jc.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        return s;
    }

    private static JComponent left(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /** A field capped at its preferred height so BoxLayout does not stretch it. */
    private static JComponent field(Widgets.Field f) {
        f.setAlignmentX(Component.LEFT_ALIGNMENT);
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, f.getPreferredSize().height));
        return f;
    }

    /** Full width up to the card column, fixed height. */
    private static JComponent fullWidth(JComponent c, int height) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        // 320 px sets the column's natural width; the unbounded maximum lets it stretch wider.
        c.setPreferredSize(new Dimension(320, height));
        if (c instanceof Widgets.FlatButton b) {
            b.setBorder(BorderFactory.createEmptyBorder());
        }
        return c;
    }

    /** Error text for the user: the message, or the exception class when there is none. */
    private static String reason(Exception e) {
        // A ConnectException with no message yields "не вышло: ConnectException"; the "веб
        // недоступен" prefix needs a message.
        String m = e.getMessage();
        if (m == null || m.isBlank()) {
            return "не вышло: " + e.getClass().getSimpleName();
        }
        return e instanceof ConnectException ? "веб недоступен: " + m : m;
    }

    /**
     * Work off the EDT on a virtual thread, result or failure delivered back
     * on the EDT.
     */
    private static <T> void async(Callable<T> job, Consumer<T> ok, Consumer<Exception> fail) {
        // Each call gets its own virtual thread, so concurrent jobs have no ordering. Only an
        // Exception reaches fail; an Error ends the thread without either callback.
        Thread.ofVirtual().name("skox-ui-io").start(() -> {
            try {
                T value = job.call();
                SwingUtilities.invokeLater(() -> ok.accept(value));
            } catch (Exception error) {
                SwingUtilities.invokeLater(() -> fail.accept(error));
            }
        });
    }
}
