/*
 * STAND-IN. Это не настоящий веб SKOX и не настоящий игровой сервер, а простая замена обоих, чтобы
 * лаунчер и клиент работали здесь: аккаунты, токены и мир живут в памяти и пропадают с процессом.
 * Веб — HTTP с JSON (то, что зовут WebApi лаунчера и WebSessionApi клиента); игра — протокол Skox
 * через Packets из 002_common. Слушает только 127.0.0.1.
 */
package ru.zenlevik.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.zenlevik.common.SkoxProtocol;
import ru.zenlevik.common.math.BlockPos;
import ru.zenlevik.common.math.ChunkPos;
import ru.zenlevik.common.net.Packet;
import ru.zenlevik.common.net.Packets;
import ru.zenlevik.common.net.packet.BlockChangeC2S;
import ru.zenlevik.common.net.packet.BlockChangeS2C;
import ru.zenlevik.common.net.packet.ChatC2S;
import ru.zenlevik.common.net.packet.ChatS2C;
import ru.zenlevik.common.net.packet.ChunkDataS2C;
import ru.zenlevik.common.net.packet.DisconnectS2C;
import ru.zenlevik.common.net.packet.HelloAckS2C;
import ru.zenlevik.common.net.packet.HelloC2S;
import ru.zenlevik.common.net.packet.JoinC2S;
import ru.zenlevik.common.net.packet.LoginChallengeS2C;
import ru.zenlevik.common.net.packet.MoveC2S;
import ru.zenlevik.common.net.packet.PingC2S;
import ru.zenlevik.common.net.packet.PlayerJoinS2C;
import ru.zenlevik.common.net.packet.PlayerLeaveS2C;
import ru.zenlevik.common.net.packet.PlayerMoveS2C;
import ru.zenlevik.common.net.packet.PongS2C;
import ru.zenlevik.common.util.Json;
import ru.zenlevik.common.world.Chunk;
import ru.zenlevik.common.world.ChunkCodec;

/** Stand-in веба и игрового сервера SKOX; порт 0 — любой свободный (так его поднимают тесты). */
public final class StandIn implements AutoCloseable {

    /** Мир — плоский квадрат чанков -RADIUS..RADIUS, слои 0..3: камень (1) и трава (2) сверху. */
    private static final int RADIUS = 1;
    private static final int GROUND = 4;

    public static void main(String[] args) throws IOException {
        int webPort = SkoxProtocol.DEFAULT_WEB_PORT;
        int gamePort = SkoxProtocol.DEFAULT_PORT;
        Path files = Path.of("001_client", "target", "lib");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--web-port" -> webPort = Integer.parseInt(args[i + 1]);
                case "--game-port" -> gamePort = Integer.parseInt(args[i + 1]);
                case "--files" -> files = Path.of(args[i + 1]);
                default -> System.err.println("неизвестный аргумент: " + args[i]);
            }
        }
        StandIn standIn = new StandIn(webPort, gamePort, files);
        System.out.println("stand-in SKOX: веб " + standIn.webUrl() + ", игра 127.0.0.1:" + standIn.gamePort()
                + ", файлы клиента " + files.toAbsolutePath());
    }

    private record Account(String password, String uuid) {}

    private record Reply(int code, Map<String, Object> body) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** token → ник. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "ник\nserverId", что веб подтвердил через /api/session/join. */
    private final Set<String> joins = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Player> players = new ConcurrentHashMap<>();
    private final Map<ChunkPos, Chunk> world = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private final Path files;
    private final HttpServer web;
    private final ServerSocket game;

    public StandIn(int webPort, int gamePort, Path files) throws IOException {
        this.files = files;
        for (int cx = -RADIUS; cx <= RADIUS; cx++) {
            for (int cz = -RADIUS; cz <= RADIUS; cz++) {
                Chunk chunk = new Chunk();
                for (int y = 0; y < GROUND; y++) {
                    for (int x = 0; x < Chunk.SIZE; x++) {
                        for (int z = 0; z < Chunk.SIZE; z++) {
                            chunk.set(x, y, z, (short) (y == GROUND - 1 ? 2 : 1));
                        }
                    }
                }
                world.put(new ChunkPos(cx, cz), chunk);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        game = new ServerSocket(gamePort, 50, loopback);
        web = HttpServer.create(new InetSocketAddress(loopback, webPort), 0);
        web.createContext("/", this::http);
        web.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        web.start();
        Thread.startVirtualThread(this::acceptLoop);
    }

    public String webUrl() {
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    public int gamePort() {
        return game.getLocalPort();
    }

    @Override
    public void close() {
        web.stop(0);
        try {
            game.close();
        } catch (IOException ignored) {
            // уже закрыт
        }
        players.values().forEach(Player::close);
    }

    // --- веб ---

    private void http(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/game/")) {
                download(ex, path.substring("/download/game/".length()));
                return;
            }
            Map<String, Object> body;
            try {
                body = "POST".equals(ex.getRequestMethod())
                        ? Json.parseObj(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : Map.of();
            } catch (RuntimeException badJson) {
                body = null;
            }
            Reply reply = body == null ? error(400, "тело запроса не JSON-объект") : switch (path) {
                case "/api/register" -> register(Json.str(body, "username"), Json.str(body, "password"));
                case "/api/login" -> login(Json.str(body, "username"), Json.str(body, "password"));
                case "/api/validate" -> validate(query(ex, "token"));
                case "/api/logout" -> {
                    tokens.remove(String.valueOf(Json.str(body, "token")));
                    yield new Reply(200, Json.obj());
                }
                // мир не тикает: TPS номинальный
                case "/api/server/status" -> new Reply(200, Json.obj(
                        "online", !game.isClosed(), "playerCount", players.size(), "tps", 20.0));
                case "/api/launcher/manifest" -> new Reply(200, Json.obj("files", manifest()));
                case "/api/session/join" -> sessionJoin(Json.str(body, "token"), Json.str(body, "serverId"));
                default -> error(404, "нет такого адреса: " + path);
            };
            byte[] bytes = Json.write(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.code(), bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private Reply register(String username, String password) {
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            return error(400, "нужны логин и пароль");
        }
        Account account = new Account(password, UUID.randomUUID().toString());
        if (accounts.putIfAbsent(username, account) != null) {
            return error(409, "ник занят: " + username);
        }
        return new Reply(200, Json.obj("username", username, "uuid", account.uuid()));
    }

    private Reply login(String username, String password) {
        Account account = username == null ? null : accounts.get(username);
        if (account == null || !account.password().equals(password)) {
            return error(401, "неверный логин или пароль");
        }
        String token = randomHex(16);
        tokens.put(token, username);
        return new Reply(200, Json.obj("token", token, "username", username, "uuid", account.uuid()));
    }

    private Reply validate(String token) {
        String username = token == null ? null : tokens.get(token);
        return username == null ? error(401, "токен недействителен") : new Reply(200, Json.obj("username", username));
    }

    private Reply sessionJoin(String token, String serverId) {
        String username = token == null ? null : tokens.get(token);
        if (username == null || serverId == null) {
            return error(401, "токен недействителен");
        }
        joins.add(username + "\n" + serverId);
        return new Reply(200, Json.obj());
    }

    /** Каждый *.jar папки файлов клиента: имя, размер, sha256. */
    private List<Map<String, Object>> manifest() {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!Files.isDirectory(files)) {
            return list;
        }
        try (Stream<Path> listing = Files.list(files)) {
            for (Path file : listing.sorted().toList()) {
                if (file.getFileName().toString().endsWith(".jar") && Files.isRegularFile(file)) {
                    list.add(Json.obj("name", file.getFileName().toString(), "size", Files.size(file),
                            "sha256", HexFormat.of().formatHex(
                                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))));
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("манифест не собрался", e);
        }
        return list;
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Path file = files.resolve(name).normalize();
        if (name.contains("/") || !name.endsWith(".jar") || !file.getParent().equals(files.normalize())
                || !Files.isRegularFile(file)) {
            byte[] bytes = Json.write(error(404, "нет файла: " + name).body()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, bytes.length);
            ex.getResponseBody().write(bytes);
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        return HexFormat.of().formatHex(buf);
    }

    private static Reply error(int code, String text) {
        return new Reply(code, Json.obj("error", text));
    }

    // --- игра ---

    /** Подключённый игрок; id 0 — ещё не вошёл в мир. */
    private static final class Player {
        final Socket socket;
        final DataOutputStream out;
        volatile int id;
        String name;
        volatile double x;
        volatile double y;
        volatile double z;

        Player(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /** Ошибка записи закрывает сокет: его читающий поток выйдет и уберёт игрока. */
        synchronized void send(Packet packet) {
            try {
                Packets.writeFrame(out, packet);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // уже закрыт
            }
        }
    }

    private void acceptLoop() {
        while (!game.isClosed()) {
            try {
                Socket socket = game.accept();
                Thread.startVirtualThread(() -> serve(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Player me = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            me = new Player(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (in.readInt() != SkoxProtocol.MAGIC) {
                return;
            }
            String serverId = null;
            while (true) {
                Packet packet = Packets.readFrame(in);
                if (packet instanceof HelloC2S hello) {
                    if (hello.protocolVersion() != SkoxProtocol.VERSION) {
                        me.send(new DisconnectS2C("версия протокола " + hello.protocolVersion()
                                + ", сервер ждёт " + SkoxProtocol.VERSION));
                        return;
                    }
                    me.name = hello.name();
                    serverId = randomHex(8);
                    me.send(new LoginChallengeS2C(serverId));
                } else if (packet instanceof JoinC2S && me.id == 0) {
                    if (me.name == null || !joins.remove(me.name + "\n" + serverId)) {
                        me.send(new DisconnectS2C("вход не подтверждён вебом: зайдите через лаунчер"));
                        return;
                    }
                    join(me);
                } else if (me.id != 0) {
                    play(me, packet);
                }
            }
        } catch (IOException closed) {
            // клиент ушёл или stand-in закрыт
        } finally {
            if (me != null && players.remove(me.id) != null) {
                broadcast(new PlayerLeaveS2C(me.id), null);
            }
        }
    }

    private void join(Player me) {
        me.x = 8.5;
        me.y = GROUND;
        me.z = 8.5;
        synchronized (players) {
            me.id = nextId.getAndIncrement();
            me.send(new HelloAckS2C(me.id, me.x, me.y, me.z));
            world.forEach((pos, chunk) -> {
                byte[] data;
                synchronized (chunk) {
                    data = ChunkCodec.serialize(chunk);
                }
                me.send(new ChunkDataS2C(pos.cx(), pos.cz(), data));
            });
            for (Player other : players.values()) {
                me.send(new PlayerJoinS2C(other.id, other.name, other.x, other.y, other.z));
            }
            players.put(me.id, me);
            broadcast(new PlayerJoinS2C(me.id, me.name, me.x, me.y, me.z), null);
        }
    }

    private void play(Player me, Packet packet) {
        switch (packet) {
            case ChatC2S chat -> broadcast(new ChatS2C(me.name + ": " + chat.text()), null);
            case MoveC2S move -> {
                me.x = move.x();
                me.y = move.y();
                me.z = move.z();
                broadcast(new PlayerMoveS2C(me.id, move.x(), move.y(), move.z(), move.yaw(), move.pitch()), me);
            }
            case BlockChangeC2S change -> {
                BlockPos pos = BlockPos.fromLong(change.pos());
                Chunk chunk = world.get(ChunkPos.ofBlock(pos.x(), pos.z()));
                if (chunk != null) {
                    synchronized (chunk) {
                        chunk.set(pos.x() & 15, pos.y(), pos.z() & 15, change.blockId());
                    }
                }
                broadcast(new BlockChangeS2C(change.pos(), change.blockId()), null);
            }
            case PingC2S ping -> me.send(new PongS2C(ping.nonce()));
            default -> { }
        }
    }

    private void broadcast(Packet packet, Player except) {
        for (Player player : players.values()) {
            if (player != except) {
                player.send(packet);
            }
        }
    }
}
