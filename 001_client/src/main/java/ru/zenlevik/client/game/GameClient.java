/*
 * Keeps the client side of one server session. It runs the login handshake over a
 * ServerConnection, then applies incoming packets to a local copy of loaded chunks, nearby players
 * and recent chat, and sends the player's own actions. Login has to finish before pump is used: it
 * sends the hello, waits for the challenge, confirms the session through the web API, sends the
 * join, and waits first for the acknowledgement and then for the server to announce this player.
 * Every packet received during login or pump goes through handle, so chunks and chat that arrive
 * mid-handshake are kept. The maps are concurrent and chat has its own lock, because login and
 * later reads may run on different threads.
 */
package ru.zenlevik.client.game;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenlevik.client.net.ServerConnection;
import ru.zenlevik.client.net.WebSessionApi;
import ru.zenlevik.common.SkoxProtocol;
import ru.zenlevik.common.math.BlockPos;
import ru.zenlevik.common.math.ChunkPos;
import ru.zenlevik.common.net.Packet;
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
import ru.zenlevik.common.net.packet.PlayerJoinS2C;
import ru.zenlevik.common.net.packet.PlayerLeaveS2C;
import ru.zenlevik.common.net.packet.PlayerMoveS2C;
import ru.zenlevik.common.net.packet.PongS2C;
import ru.zenlevik.common.world.Chunk;
import ru.zenlevik.common.world.ChunkCodec;

public final class GameClient implements AutoCloseable {

    /**
     * An IOException subtype, so it passes through the same throws clauses and catch blocks as a
     * dropped connection, carrying either the server's reason or the missing-session message.
     */
    public static final class DisconnectedException extends IOException {
        public DisconnectedException(String reason) {
            super(reason);
        }
    }

    /**
     * Upper bound on stored chat lines; older lines are dropped first.
     */
    private static final int CHAT_KEEP = 100;

    private final ServerConnection connection;

    private final Map<ChunkPos, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Integer, RemotePlayer> players = new ConcurrentHashMap<>();
    private final Deque<String> chat = new ArrayDeque<>();

    /**
     * Stays -1 until the acknowledgement arrives; handle compares PlayerJoin ids against it to
     * recognise this player.
     */
    private volatile int myId = -1;
    private volatile boolean joined;

    /**
     * Own position, seeded from the acknowledgement and overwritten by sendMove.
     */
    public volatile double x;
    public volatile double y;
    public volatile double z;

    public GameClient(ServerConnection connection) {
        this.connection = connection;
    }

    public static GameClient connect(String host, int port) throws IOException {
        return new GameClient(ServerConnection.connect(host, port));
    }

    public void login(String username, String token, String webUrl, long timeout) throws IOException {
        // Checked before anything is sent, so a missing token or web address fails without
        // touching the server.
        if (token == null || token.isBlank() || webUrl == null || webUrl.isBlank()) {
            throw new DisconnectedException("нет сессии: вход на сервер — только через лаунчер");
        }
        // One deadline covers every wait. With a 15000 ms timeout, if the challenge takes 4 s and
        // the acknowledgement 6 s, the world has 5 s left.
        long deadline = System.currentTimeMillis() + timeout;

        connection.send(new HelloC2S(SkoxProtocol.VERSION, username));
        var challenge = expect(LoginChallengeS2C.class, deadline);
        // The challenge's server id goes to the web API together with the token before JoinC2S is
        // sent, so the session is registered by the time the server handles the join.
        WebSessionApi.joinServer(webUrl, token, challenge.serverId());
        connection.send(new JoinC2S());

        var ack = expect(HelloAckS2C.class, deadline);
        myId = ack.playerId();
        x = ack.x();
        y = ack.y();
        z = ack.z();

        // Loops until handle sees a PlayerJoin carrying this player's id; packets in between, such
        // as chunk data, are stored along the way.
        while (!joined) {
            // Math.max keeps the wait at 1 ms or more, so an expired deadline ends in a null
            // result rather than a zero or negative timeout.
            Packet packet = connection.await(Math.max(1, deadline - System.currentTimeMillis()));
            if (packet == null) {
                throw new IOException("мир не пришёл за " + timeout + " мс");
            }
            handle(packet);
        }
    }

    /**
     * Waits for the first packet of the given type and hands every other packet to handle, so a
     * DisconnectS2C that arrives while waiting throws DisconnectedException instead.
     */
    private <T extends Packet> T expect(Class<T> type, long deadline) throws IOException {
        while (true) {
            Packet packet = connection.await(
                    Math.max(1, deadline - System.currentTimeMillis()));
            if (packet == null) {
                throw new IOException("сервер молчит, ждали " + type.getSimpleName());
            }
            if (type.isInstance(packet)) {
                return type.cast(packet);
            }
            handle(packet);
        }
    }

    /**
     * Does not block: it handles every queued packet first and only then reports a dead
     * connection, so packets received before the drop are still applied.
     */
    public void pump() throws IOException {
        Packet packet;
        while ((packet = connection.poll()) != null) {
            handle(packet);
        }
        if (!connection.alive()) {
            throw new IOException("соединение с сервером потеряно");
        }
    }

    private void handle(Packet packet) throws IOException {
        switch (packet) {
            case ChunkDataS2C data -> {
                var pos = new ChunkPos(data.cx(), data.cz());
                chunks.put(pos, ChunkCodec.deserialize(pos, data.data()));
            }
            case BlockChangeS2C change -> {
                var pos = BlockPos.fromLong(change.pos());
                // A change inside a chunk that is not loaded is dropped.
                var chunk = chunks.get(ChunkPos.ofBlock(pos.x(), pos.z()));
                if (chunk != null) {
                    // The & 15 keeps the low four bits even for negative coordinates, so block x
                    // -3 gives local x 13 and block x 35 gives 3.
                    chunk.set(pos.x() & 15, pos.y(), pos.z() & 15, change.blockId());
                }
            }
            case ChatS2C msg -> {
                // A capped FIFO: each append beyond 100 lines evicts the oldest one.
                synchronized (chat) {
                    chat.addLast(msg.text());
                    while (chat.size() > CHAT_KEEP) {
                        chat.removeFirst();
                    }
                }
            }
            case PlayerJoinS2C join -> {
                // This player's own join marks login as done and is not added to players.
                if (join.id() == myId) {
                    joined = true;
                    return;
                }
                players.put(join.id(), new RemotePlayer(join.id(), join.name(), join.x(), join.y(), join.z()));
            }
            case PlayerMoveS2C move -> {
                // Moves for ids that never joined are ignored.
                RemotePlayer player = players.get(move.id());
                if (player != null) {
                    player.x = move.x();
                    player.y = move.y();
                    player.z = move.z();
                    player.yaw = move.yaw();
                    player.pitch = move.pitch();
                }
            }
            case PlayerLeaveS2C leave -> players.remove(leave.id());
            case PongS2C ignored -> { }
            // Propagates out of login or pump, ending the session there.
            case DisconnectS2C bye -> throw new DisconnectedException(bye.reason());
            default -> System.err.println("клиент: пакет мимо сюжета " + packet.getClass().getSimpleName());
        }
    }

    public void sendChat(String text) throws IOException {
        connection.send(new ChatC2S(text));
    }

    /**
     * The local position is updated before sending, so it changes even if the send throws.
     */
    public void sendMove(double nx, double ny, double nz, float yaw, float pitch) throws IOException {
        x = nx;
        y = ny;
        z = nz;
        connection.send(new MoveC2S(nx, ny, nz, yaw, pitch));
    }

    public boolean alive() {
        return connection.alive();
    }

    public void sendBlockChange(BlockPos pos, short blockId) throws IOException {
        connection.send(new BlockChangeC2S(pos.asLong(), blockId));
    }

    @Override
    public void close() {
        connection.close();
    }


    public boolean joined() {
        return joined;
    }

    public int myId() {
        return myId;
    }

    public int chunkCount() {
        return chunks.size();
    }

    public Chunk chunk(ChunkPos pos) {
        return chunks.get(pos);
    }

    /**
     * Returns the live concurrent map rather than a copy, so callers see later joins, moves and
     * leaves.
     */
    public Map<Integer, RemotePlayer> players() {
        return players;
    }

    public List<String> chatLines() {
        synchronized (chat) {
            // Copied under the same lock as the appends, so the snapshot never sees a half-trimmed
            // deque.
            return List.copyOf(chat);
        }
    }
}
