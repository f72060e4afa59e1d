/*
 * Wraps the launcher's HTTP calls to the web on one HttpClient with a 5-second connect limit. JSON
 * requests are built by post or get, which add a 10-second timeout, and sent through call, which
 * parses the body and turns any non-2xx status into ApiException carrying the status and the
 * server's error text. Public methods map the parsed object onto records or strings; validate
 * treats a 401 as a normal answer, and downloadTo streams a file to disk without going through
 * call.
 */
package ru.zenlevik.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.zenlevik.common.util.Json;

/** Минимальный клиент веба лаунчера: только то, что нужно вошедшему игроку. */
public final class WebApi {

    /** Бросается на ОТВЕТ веба (не-2xx), не на обрыв связи. */
    public static final class ApiException extends IOException {
        /**
         * HTTP status of the refused response; validate uses it to tell a 401 from other failures.
         */
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public record Auth(String token, String username, String uuid) {}

    /** Строка манифеста клиента: имя джарника, размер и сумма. */
    public record RemoteFile(String name, long size, String sha256) {}

    private final String base;
    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public WebApi(String webUrl) {
        this.base = webUrl.endsWith("/") ? webUrl.substring(0, webUrl.length() - 1) : webUrl;
    }

    public Map<String, Object> register(String username, String password) throws IOException {
        return call(post("/api/register",
                Json.obj("username", username, "password", password)));
    }

    public Auth login(String username, String password) throws IOException {
        // Any non-2xx, such as a wrong password, arrives from call as ApiException, so the next
        // line runs only on an accepted login.
        var body = call(post("/api/login", Json.obj("username", username, "password", password)));
        return new Auth(Json.str(body, "token"), Json.str(body, "username"), Json.str(body, "uuid"));
    }

    /** Возвращает ник владельца токена либо null, если токен протух/сброшен. */
    public String validate(String token) throws IOException {
        try {
            // The token is URL-encoded because it travels in the query string, where characters
            // like + or & would change its meaning.
            var body = call(get("/api/validate?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
            return Json.str(body, "username");
        } catch (ApiException e) {
            if (e.status == 401) {
                return null; // протух — не ошибка, а штатный ответ, лаунчер покажет "login заново"
            }
            throw e;
        }
    }

    public void logout(String token) throws IOException {
        call(post("/api/logout", Json.obj("token", token)));
    }

    public Map<String, Object> serverStatus() throws IOException {
        return call(get("/api/server/status"));
    }

    /** Манифест клиента: джарники под game/ и их суммы; без поля files — пустой список. */
    public List<RemoteFile> manifest() throws IOException {
        var body = call(get("/api/launcher/manifest"));
        List<RemoteFile> files = new ArrayList<>();
        // Pattern matching skips anything that is not a list of maps; a missing size becomes 0,
        // and String.valueOf turns a missing name or sha256 into the text "null" rather than a
        // null reference.
        if (body.get("files") instanceof List<?> raw) {
            for (Object entry : raw) {
                if (entry instanceof Map<?, ?> m) {
                    files.add(new RemoteFile(String.valueOf(m.get("name")),
                            m.get("size") instanceof Number n ? n.longValue() : 0L,
                            String.valueOf(m.get("sha256"))));
                }
            }
        }
        return files;
    }

    /** Скачивает {@code path} (начиная со слэша) в {@code target}; не-2xx — {@link ApiException}. */
    public void downloadTo(String path, Path target) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).GET().build();
        HttpResponse<Path> response;
        try {
            // The body handler writes straight to target, so large jars are not held in memory;
            // the status is checked only after the file is written.
            response = http.send(request, HttpResponse.BodyHandlers.ofFile(target));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("скачивание прервано");
        }
        if (response.statusCode() / 100 != 2) {
            // On a non-2xx the file holds the error body, not the requested content, so it is
            // removed before throwing.
            Files.deleteIfExists(target);
            throw new ApiException(response.statusCode(), "не скачалось (" + path + "): код "
                    + response.statusCode());
        }
    }

    // --- HTTP-утилиты ---

    private HttpRequest post(String path, Map<String, Object> body) {
        // Json.write serialises the body, sent as UTF-8 with a JSON content type.
        return HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body), StandardCharsets.UTF_8))
                .build();
    }

    private HttpRequest get(String path) {
        return HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10)).GET().build();
    }

    /** Шлёт запрос, парсит ответ; не-2xx → {@link ApiException} с серверным текстом. */
    private Map<String, Object> call(HttpRequest request) throws IOException {
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("запрос прерван");
        }
        Map<String, Object> body;
        try {
            // Parsing comes before the status check so an error response's JSON error field can
            // become the exception message.
            body = Json.parseObj(response.body());
        } catch (Exception e) {
            // не-2xx без JSON (прокси, 401 текстом) — всё равно ответ веба, статус не теряем
            String text = "веб ответил не-JSON, код " + response.statusCode();
            // A non-JSON non-2xx keeps its status as ApiException, so validate still sees a 401; a
            // non-JSON 2xx is a plain IOException.
            throw response.statusCode() / 100 != 2
                    ? new ApiException(response.statusCode(), text) : new IOException(text);
        }
        if (response.statusCode() / 100 != 2) {
            // Without an error field the message falls back to the status, e.g. "код 500".
            String error = Json.str(body, "error");
            throw new ApiException(response.statusCode(), error != null ? error : "код " + response.statusCode());
        }
        return body;
    }
}
