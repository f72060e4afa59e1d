/*
 * Runs the launcher either as a window or as a command-line tool that dispatches one verb to web
 * calls and config changes. The CLI path parses flags, lets --web and --server override the loaded
 * config for this run, then calls one command method that returns the exit code: 0 on success, 1
 * when the web refuses or the network fails, 2 for bad usage or a missing prerequisite. Register
 * and login both end in finishLogin, which saves the returned identity; play checks that identity,
 * validates the token, syncs the client and starts it as a child process.
 */
package ru.zenlevik.launcher;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenlevik.common.util.Json;
import ru.zenlevik.launcher.ui.LauncherWindow;

/**
 * Лаунчер SkoX: аккаунт (веб) + обновление клиента с веба + запуск игры
 * с токеном и адресом сервера — одно действие вместо ручного java -cp.
 * Без аргументов открывается окно, с аргументами работает как CLI.
 */
public final class LauncherMain {

    /**
     * All messages go to this injected stream, not to System.out directly.
     */
    private final PrintStream out;
    private final LauncherConfig config;

    LauncherMain(PrintStream out, LauncherConfig config) {
        this.out = out;
        this.config = config;
    }

    public static void main(String[] args) {
        // Без аргументов и с экраном — графическое окно лаунчера; иначе — CLI.
        if (args.length == 0 && !GraphicsEnvironment.isHeadless()) {
            // The window path never reaches run or System.exit.
            LauncherWindow.open(LauncherConfig.load());
            return;
        }
        // The code returned by run becomes the process exit status.
        System.exit(new LauncherMain(System.out, LauncherConfig.load()).run(args));
    }

    int run(String[] args) {
        if (args.length == 0) {
            usage();
            return 2;
        }
        String command = args[0];
        Map<String, String> flags = parseFlags(args);
        // Overrides apply to any command but reach the file only if that command saves: login,
        // register, play and logout do, status does not.
        if (flags.containsKey("web")) {
            config.webUrl = flags.get("web");
        }
        if (flags.containsKey("server")) {
            config.server = flags.get("server");
        }
        // ApiException is an IOException, so it is caught first: it means the web answered with a
        // non-2xx status, while the second catch covers connection failures and interruptions.
        try {
            return switch (command) {
                case "register" -> register(flags);
                case "login" -> login(flags);
                case "play" -> play(flags);
                case "status" -> status();
                case "logout" -> logout();
                default -> {
                    usage();
                    yield 2;
                }
            };
        } catch (WebApi.ApiException e) {
            out.println("веб отказал: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            out.println("не вышло: " + e.getMessage());
            return 1;
        }
    }

    // --- команды ---

    private int register(Map<String, String> flags) throws IOException {
        // Both flags are read before the null check, so the user sees every missing flag in one
        // run.
        String username = require(flags, "username"), password = require(flags, "password");
        if (username == null || password == null) {
            return 2;
        }
        WebApi api = new WebApi(config.webUrl);
        Map<String, Object> created = api.register(username, password);
        out.println("аккаунт создан: " + Json.str(created, "username")
                + " (" + Json.str(created, "uuid") + ")");
        // The register response is only printed; the token comes from the separate login call that
        // follows.
        return finishLogin(api.login(username, password));
    }

    private int login(Map<String, String> flags) throws IOException {
        String username = require(flags, "username"), password = require(flags, "password");
        if (username == null || password == null) {
            return 2;
        }
        return finishLogin(new WebApi(config.webUrl).login(username, password));
    }

    /**
     * Username, uuid and token are overwritten together and saved, so switching accounts leaves no
     * field from the previous one.
     */
    private int finishLogin(WebApi.Auth auth) {
        config.username = auth.username();
        config.uuid = auth.uuid();
        config.token = auth.token();
        config.save();
        out.println("вход выполнен: " + auth.username() + "; конфиг " + config.path());
        return 0;
    }

    private int play(Map<String, String> flags) throws IOException {
        if (config.username.isBlank()) {
            out.println("нет аккаунта: сначала register или login");
            return 2;
        }
        if (config.token.isBlank()) {
            out.println("нет токена: сначала login");
            return 2;
        }
        // протух или сброшен — лучше сейчас, чем красной строкой в чате игры
        String valid = new WebApi(config.webUrl).validate(config.token);
        if (valid == null) {
            out.println("токен протух: login заново");
            return 1;
        }
        // Saving here persists any --web or --server override given with play.
        config.save();

        Path gameDir = ClientUpdate.gameDir();
        // With --print-cmd the sync is skipped, so printing the command changes nothing in the
        // game folder; without skox.home there is no game folder to sync.
        if (gameDir != null && !flags.containsKey("print-cmd")) {
            out.println(ClientUpdate.syncOrFallback(config.webUrl, gameDir,
                    msg -> out.println("  " + msg)));
        }

        List<String> cmd = clientCommand();
        if (flags.containsKey("print-cmd")) {
            out.println(String.join(" ", cmd));
            return 0;
        }
        out.println("запуск клиента: " + config.username + " → " + config.server);
        try {
            // inheritIO shares this console with the client, and waitFor makes the client's exit
            // code the launcher's.
            Process game = new ProcessBuilder(cmd).inheritIO().start();
            return game.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the interruption stays visible after returning 1.
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    /** Команда запуска клиента, см. {@link GameLaunch}. */
    List<String> clientCommand() {
        return GameLaunch.command(config);
    }

    private int status() {
        out.println("веб:     " + config.webUrl);
        out.println("сервер:  " + config.server);
        if (config.username.isBlank()) {
            out.println("аккаунт: не выполнен вход");
        } else {
            out.println("аккаунт: " + config.username + " (" + config.uuid + ")");
            if (!config.token.isBlank()) {
                try {
                    // Failures here are only printed; status still returns 0.
                    String valid = new WebApi(config.webUrl).validate(config.token);
                    out.println("токен:   " + (valid != null ? "действует" : "протух — login заново"));
                } catch (IOException e) {
                    out.println("токен:   веб недоступен (" + e.getMessage() + ")");
                }
            }
        }
        try {
            // A missing playerCount prints as 0; tps is printed as whatever the web sent,
            // including null.
            Map<String, Object> st = new WebApi(config.webUrl).serverStatus();
            if (Json.flag(st, "online")) {
                out.println("игровой сервер: онлайн, игроков " + Json.num(st, "playerCount", 0L)
                        + ", TPS " + st.get("tps"));
            } else {
                out.println("игровой сервер: офлайн");
            }
        } catch (IOException e) {
            out.println("игровой сервер: веб недоступен (" + e.getMessage() + ")");
        }
        return 0;
    }

    private int logout() throws IOException {
        // The web call is best effort: the token is cleared and saved locally even if it fails,
        // while username and uuid stay, so status still shows the account.
        if (!config.token.isBlank()) {
            try {
                new WebApi(config.webUrl).logout(config.token);
            } catch (IOException e) {
                // сеть/веб лежат — локально сбрасываем всё равно
            }
        }
        config.token = "";
        config.save();
        out.println("токен сброшен");
        return 0;
    }

    // --- утилиты ---

    private static Map<String, String> parseFlags(String[] args) {
        Map<String, String> flags = new HashMap<>();
        // Starts at 1 because args[0] is the command. A flag takes the next argument unless it
        // starts with --, so "--print-cmd --server h:1" gives print-cmd="" and server="h:1"; stray
        // words are ignored and a repeated flag keeps its last value.
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                String key = args[i].substring(2);
                if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                    flags.put(key, args[++i]);
                } else {
                    flags.put(key, "");
                }
            }
        }
        return flags;
    }

    private String require(Map<String, String> flags, String key) {
        String value = flags.get(key);
        // Blank counts as missing, so "--username" without a value is rejected like an absent
        // flag.
        if (value == null || value.isBlank()) {
            out.println("нужен --" + key);
            return null;
        }
        return value;
    }

    private void usage() {
        out.println("SKOX launcher — без аргументов открывается графическое окно\n"
                + "  register --username U --password P [--web URL]\n"
                + "  login    --username U --password P [--web URL]\n"
                + "  play     [--server host:port]\n"
                + "  status\n"
                + "  logout");
    }
}
