package ru.zenlevik.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Команда запуска клиента игры. */
public final class GameLaunch {

    private GameLaunch() {}

    /** Клиент запускается отдельным процессом на той же Java (java.home). */
    public static List<String> command(LauncherConfig config) {
        return List.of(javaExecutable(), "-cp", classpath(),
                "ru.zenlevik.client.ClientMain",
                "--server", config.server,
                "--username", config.username,
                "--token", config.token,
                "--web", config.webUrl);
    }

    private static String classpath() {
        // С ядром — только game/*: джарники, что лаунчер принёс из веба.
        // Без ядра — classpath самого лаунчера.
        Path game = ClientUpdate.gameDir();
        return game != null ? game + File.separator + "*"
                : System.getProperty("java.class.path");
    }

    private static String javaExecutable() {
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        Path javaw = bin.resolve("javaw.exe"); // без консоли
        return (Files.exists(javaw) ? javaw : bin.resolve("java")).toString();
    }
}
