package ru.zenlevik.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.zenlevik.stubs.StandIn;

/** ClientUpdate against the stand-in's manifest of a folder of jars. */
class ClientUpdateTest {

    @TempDir
    Path files;
    @TempDir
    Path game;
    private StandIn standIn;
    private final List<String> progress = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        Files.write(files.resolve("a.jar"), new byte[70_000]);
        Files.writeString(files.resolve("b.jar"), "b1");
        standIn = new StandIn(0, 0, files);
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    private String sync() throws IOException {
        return ClientUpdate.syncOrFallback(standIn.webUrl(), game, progress::add);
    }

    @Test
    void downloadsChangedJarsAndDropsStaleOnes() throws IOException {
        assertEquals("клиент обновлён: файлов 2 из 2", sync());
        assertEquals(List.of("качаю a.jar (68 КБ)", "качаю b.jar (0 КБ)"), progress);
        assertArrayEquals(Files.readAllBytes(files.resolve("a.jar")), Files.readAllBytes(game.resolve("a.jar")));

        Files.writeString(game.resolve("old.jar"), "old");
        Files.writeString(game.resolve("a.jar.tmp"), "half");
        assertEquals("клиент актуален", sync());
        assertFalse(Files.exists(game.resolve("old.jar")));
        assertFalse(Files.exists(game.resolve("a.jar.tmp")));

        Files.writeString(files.resolve("b.jar"), "b2");
        assertEquals(new ClientUpdate.Result(1, 0, 2), ClientUpdate.sync(standIn.webUrl(), game, progress::add));
        assertEquals("b2", Files.readString(game.resolve("b.jar")));

        standIn.close();
        assertTrue(sync().matches("обновление недоступно \\(.*\\) — играю на текущей версии"));
        var none = assertThrows(IOException.class,
                () -> ClientUpdate.syncOrFallback(standIn.webUrl(), game.resolve("empty"), progress::add));
        assertTrue(none.getMessage().startsWith("клиент не скачался: "));
    }

    @Test
    void refusesBadHashAndUnsafeNames() throws IOException {
        // The jar changes after the manifest was read: the download no longer matches its sha256.
        var badHash = assertThrows(IOException.class, () -> ClientUpdate.sync(standIn.webUrl(), game,
                line -> write(files.resolve("a.jar"), "подмена")));
        assertEquals("хэш не сошёлся: a.jar", badHash.getMessage());
        assertFalse(Files.exists(game.resolve("a.jar")));
        assertFalse(Files.exists(game.resolve("a.jar.tmp")));

        Files.writeString(files.resolve("bad name.jar"), "x");
        var unsafe = assertThrows(IOException.class, () -> ClientUpdate.sync(standIn.webUrl(), game, progress::add));
        assertEquals("подозрительное имя в манифесте: bad name.jar", unsafe.getMessage());
    }

    private static void write(Path file, String text) {
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
