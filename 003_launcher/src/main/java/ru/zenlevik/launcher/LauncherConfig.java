/*
 * Holds the launcher's settings as public mutable fields, starting from system-property defaults,
 * replaced by launcher.properties in load and written back whole by save. Callers change the
 * fields directly and then call save; the file path is fixed at construction.
 */
package ru.zenlevik.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Локальный конфиг лаунчера в домашней папке: адрес веба, сервера, имя и токен игрока.
 * Папка переопределяется -Dskox.launcher.home.
 */
public final class LauncherConfig {

    /** Адрес веба по умолчанию; переопределяется -Dskox.web.default. */
    public String webUrl = System.getProperty("skox.web.default", "http://127.0.0.1:25780");
    /** Адрес игрового сервера по умолчанию; переопределяется -Dskox.server.default. */
    public String server = System.getProperty("skox.server.default", "127.0.0.1:25700");
    /**
     * Account fields start empty rather than null, and load keeps them non-null, so callers can
     * use isBlank without a null check.
     */
    public String username = "";
    public String uuid = "";
    public String token = "";

    /**
     * Path of launcher.properties inside the launcher home; save creates its parent folder when
     * needed.
     */
    private final Path file;

    private LauncherConfig(Path file) {
        this.file = file;
    }

    public static LauncherConfig load() {
        String override = System.getProperty("skox.launcher.home");
        Path home = override != null
                ? Path.of(override)
                : Path.of(System.getProperty("user.home"), ".skox");
        LauncherConfig config = new LauncherConfig(home.resolve("launcher.properties"));
        // A missing file is not an error: the defaults stay and the file first appears on save.
        if (Files.exists(config.file)) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(config.file)) {
                props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("конфиг лаунчера не прочитался", e);
            }
            // Web and server fall back to the -D defaults, so a file without these keys does not
            // blank them.
            config.webUrl = props.getProperty("web", config.webUrl);
            config.server = props.getProperty("server", config.server);
            config.username = props.getProperty("username", "");
            config.uuid = props.getProperty("uuid", "");
            config.token = props.getProperty("token", "");
        }
        return config;
    }

    /**
     * Writes every field, defaults included, so after one save the file wins over -D defaults on
     * later loads; failures become UncheckedIOException.
     */
    public void save() {
        Properties props = new Properties();
        props.setProperty("web", webUrl);
        props.setProperty("server", server);
        props.setProperty("username", username);
        props.setProperty("uuid", uuid);
        props.setProperty("token", token);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "SKOX launcher");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("конфиг лаунчера не записался", e);
        }
    }

    public Path path() {
        return file;
    }
}
