package ru.zenlevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.zenlevik.client.game.GameClient;
import ru.zenlevik.client.game.RemotePlayer;
import ru.zenlevik.common.math.BlockPos;
import ru.zenlevik.common.math.ChunkPos;
import ru.zenlevik.common.util.Json;
import ru.zenlevik.stubs.StandIn;

/** GameClient joined as ClientMain joins it (connect, login, then pump), against the stand-in. */
class GameClientTest {

    private StandIn standIn;

    @BeforeEach
    void start() throws IOException {
        standIn = new StandIn(0, 0, Path.of("none"));
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /** Registers the account on the stand-in's web and returns a fresh token. */
    private String token(String name) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String body = Json.write(Json.obj("username", name, "password", "pw"));
        for (String path : new String[] {"/api/register", "/api/login"}) {
            var response = http.send(HttpRequest.newBuilder(URI.create(standIn.webUrl() + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            if (path.endsWith("login")) return Json.str(Json.parseObj(response.body()), "token");
        }
        throw new AssertionError();
    }

    private GameClient join(String name, String token) throws IOException {
        GameClient client = GameClient.connect("127.0.0.1", standIn.gamePort());
        client.login(name, token, standIn.webUrl(), 5_000L);
        return client;
    }

    private static void pumpUntil(GameClient client, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            client.pump();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void twoClientsShareTheWorld() throws Exception {
        try (GameClient alice = join("alice", token("alice")); GameClient bob = join("bob", token("bob"))) {
            assertTrue(alice.joined());
            assertTrue(alice.chunkCount() > 0);
            assertEquals("alice", bob.players().values().iterator().next().name);
            pumpUntil(alice, () -> alice.players().containsKey(bob.myId()));

            bob.sendMove(3.5, 4, -2.5, 90f, 10f);
            RemotePlayer seen = alice.players().get(bob.myId());
            pumpUntil(alice, () -> seen.x == 3.5 && seen.z == -2.5 && seen.yaw == 90f);

            bob.sendChat("привет");
            pumpUntil(alice, () -> alice.chatLines().contains("bob: привет"));
            pumpUntil(bob, () -> bob.chatLines().contains("bob: привет"));

            // -1 lies in chunk -1 at local 15: the change lands in the loaded chunk, not beside it.
            alice.sendBlockChange(new BlockPos(-1, 3, 2), (short) 9);
            var chunk = bob.chunk(new ChunkPos(-1, 0));
            pumpUntil(bob, () -> chunk.get(15, 3, 2) == 9);
            assertEquals(2, bob.chunk(new ChunkPos(0, 0)).get(0, 3, 2));

            bob.close();
            pumpUntil(alice, () -> alice.players().isEmpty());
        }
    }

    @Test
    void loginRefusals() throws Exception {
        try (GameClient client = GameClient.connect("127.0.0.1", standIn.gamePort())) {
            var noSession = assertThrows(GameClient.DisconnectedException.class,
                    () -> client.login("alice", null, standIn.webUrl(), 5_000L));
            assertTrue(noSession.getMessage().startsWith("нет сессии"));
        }
        // Bob's token for alice's name: the web confirms bob, the server kicks alice.
        var kick = assertThrows(GameClient.DisconnectedException.class, () -> join("alice", token("bob")));
        assertTrue(kick.getMessage().contains("не подтверждён"));
        var revoked = assertThrows(IOException.class, () -> join("alice", "revoked"));
        assertTrue(revoked.getMessage().contains("токен недействителен"));
    }

    @Test
    void lostServerEndsThePump() throws Exception {
        try (GameClient alice = join("alice", token("alice"))) {
            standIn.close();
            assertThrows(IOException.class, () -> pumpUntil(alice, () -> false));
            assertFalse(alice.alive());
        }
    }
}
