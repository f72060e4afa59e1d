package ru.zenlevik.client.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.zenlevik.common.util.Json;

/** Вход на игровой сервер через веб: веб запоминает, что владелец токена входит на serverId. */
public final class WebSessionApi {
    private WebSessionApi() {}

    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** POST {webUrl}/api/session/join; не-2xx — {@link IOException} с текстом веба. */
    public static void joinServer(String webUrl, String token, String serverId) throws IOException {
        String base = webUrl.endsWith("/") ? webUrl.substring(0, webUrl.length() - 1) : webUrl;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/session/join"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        Json.write(Json.obj("token", token, "serverId", serverId)), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("вход через веб прерван");
        }
        if (response.statusCode() / 100 != 2) {
            String error = null;
            try {
                error = Json.str(Json.parseObj(response.body()), "error");
            } catch (RuntimeException notJson) {
                // тело не JSON — остаётся код ответа
            }
            throw new IOException("веб не пустил на сервер: "
                    + (error != null ? error : "код " + response.statusCode()));
        }
    }
}
