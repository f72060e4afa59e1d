package ru.zenlevik.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Синхронизация клиентских джарников с вебом. Хэш каждого файла в
 * манифесте сверяется с локальным — совпало → файл не качается,
 * лишние джарники и обрывки .tmp удаляются.
 */
public final class ClientUpdate {

    private ClientUpdate() {}

    /** skox.home/game; null — свойство skox.home не задано. */
    public static Path gameDir() {
        String home = System.getProperty("skox.home");
        return (home != null && !home.isBlank()) ? Path.of(home, "game") : null;
    }

    public record Result(int updated, int deleted, int total) {}

    /**
     * Обновиться, но не повиснуть: веб недоступен, а джарники уже на диске —
     * играем на текущей версии. Джарников нет — ошибка с полезным текстом.
     */
    public static String syncOrFallback(String webUrl, Path gameDir, Consumer<String> progress)
            throws IOException {
        try {
            Result sync = sync(webUrl, gameDir, progress);
            return sync.updated() == 0
                    ? "клиент актуален"
                    : "клиент обновлён: файлов " + sync.updated() + " из " + sync.total();
        } catch (IOException e) {
            if (hasJars(gameDir)) {
                return "обновление недоступно (" + e.getMessage()
                        + ") — играю на текущей версии";
            }
            throw new IOException("клиент не скачался: " + e.getMessage(), e);
        }
    }

    /**
     * Приводит {@code gameDir} к манифесту. Возвращает сводку изменений;
     * {@code progress} получает строки для окна/консоли.
     */
    public static Result sync(String webUrl, Path gameDir, Consumer<String> progress)
            throws IOException {
        WebApi api = new WebApi(webUrl);
        List<WebApi.RemoteFile> manifest = api.manifest();
        if (manifest.isEmpty()) {
            throw new IOException("веб не отдал манифест клиента");
        }
        Files.createDirectories(gameDir);

        Set<String> expected = new HashSet<>();
        int updated = 0;
        for (WebApi.RemoteFile remote : manifest) {
            if (!remote.name().matches("[A-Za-z0-9._-]+")) {
                // имя уедет в путь GET запроса — не пустим ничего с разделителями
                throw new IOException("подозрительное имя в манифесте: " + remote.name());
            }
            expected.add(remote.name());

            Path local = gameDir.resolve(remote.name());
            if (Files.isRegularFile(local) && sha256(local).equals(remote.sha256())) {
                continue; // байт-в-байт та же версия — грузить нечего
            }
            progress.accept("качаю " + remote.name() + " (" + remote.size() / 1024 + " КБ)");
            // качаем в .tmp рядом; в целевое имя — только после
            // проверки хэша (старый джарник не трогаем до победы).
            Path tmp = gameDir.resolve(remote.name() + ".tmp");
            api.downloadTo("/download/game/" + remote.name(), tmp);
            if (!sha256(tmp).equals(remote.sha256())) {
                Files.deleteIfExists(tmp);
                throw new IOException("хэш не сошёлся: " + remote.name());
            }
            Files.move(tmp, local, StandardCopyOption.REPLACE_EXISTING);
            updated++;
        }

        // чужой джарник значит старая версия, а .tmp — обрывок
        // прерванного обновления; уходят.
        int deleted = 0;
        try (Stream<Path> listing = Files.list(gameDir)) {
            for (Path file : listing.toList()) {
                String name = file.getFileName().toString();
                if (!expected.contains(name)
                        && (name.endsWith(".jar") || name.endsWith(".tmp"))) {
                    Files.delete(file);
                    deleted++;
                }
            }
        }
        return new Result(updated, deleted, manifest.size());
    }

    private static boolean hasJars(Path gameDir) {
        if (!Files.isDirectory(gameDir)) {
            return false;
        }
        try (Stream<Path> listing = Files.list(gameDir)) {
            return listing.anyMatch(f -> f.getFileName().toString().endsWith(".jar"));
        } catch (IOException e) {
            return false;
        }
    }

    static String sha256(Path file) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // JDK обязан знать
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        return HexFormat.of().formatHex(sha.digest());
    }
}
