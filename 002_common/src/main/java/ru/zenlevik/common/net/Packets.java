/*
 * Maps packet classes to numeric ids and back, and frames packets on a byte stream. The static
 * initializer fills READERS (id to decoder) and IDS (class to id) through reg. writeFrame
 * serializes a packet's body, then writes its length, the id from idOf, and the body. readFrame
 * reads a length and the whole body, then hands the rest of the body to the reader registered for
 * its two-byte id. Both tables are filled during class initialization and are only read
 * afterwards.
 */
package ru.zenlevik.common.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.zenlevik.common.SkoxProtocol;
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

/**
 * Кодек фреймов протокола Skox и registry пакетов по id.
 *
 * <p>Фрейм: {@code [i32 length][u16 id][payload]}; length считает id+payload. Диапазоны id:
 * 1..63 — клиент→сервер, 64..127 — сервер→клиент; входящий id вне реестра → {@link IOException}.
 */
public final class Packets {
    private Packets() {}

    /**
     * Decoder for one packet body, shaped to match each packet's static read method; it is given a
     * stream that holds only that body.
     */
    @FunctionalInterface
    public interface Reader {
        Packet read(DataInput in) throws IOException;
    }

    /**
     * Size of READERS. An id read from the wire is an unsigned 16-bit value that can reach 65535,
     * so readFrame checks it against this bound before indexing.
     */
    private static final int MAX_ID = 256;
    private static final Reader[] READERS = new Reader[MAX_ID];
    private static final Map<Class<? extends Packet>, Integer> IDS = new HashMap<>();

    /**
     * Rejects a second registration of the same id; a throw here makes initialization of the
     * Packets class fail.
     */
    private static void reg(int id, Class<? extends Packet> type, Reader reader) {
        if (READERS[id] != null) throw new IllegalStateException("id пакета занят: " + id);
        READERS[id] = reader;
        IDS.put(type, id);
    }

    static {
        // 1..63 — пакеты клиента
        reg(1, HelloC2S.class, HelloC2S::read);
        reg(2, MoveC2S.class, MoveC2S::read);
        reg(3, BlockChangeC2S.class, BlockChangeC2S::read);
        reg(4, ChatC2S.class, ChatC2S::read);
        reg(5, PingC2S.class, PingC2S::read);
        reg(6, JoinC2S.class, JoinC2S::read);
        // 64..127 — пакеты сервера
        reg(64, HelloAckS2C.class, HelloAckS2C::read);
        reg(65, DisconnectS2C.class, DisconnectS2C::read);
        reg(66, ChunkDataS2C.class, ChunkDataS2C::read);
        reg(67, BlockChangeS2C.class, BlockChangeS2C::read);
        reg(68, ChatS2C.class, ChatS2C::read);
        reg(69, PongS2C.class, PongS2C::read);
        reg(70, PlayerJoinS2C.class, PlayerJoinS2C::read);
        reg(71, PlayerMoveS2C.class, PlayerMoveS2C::read);
        reg(72, PlayerLeaveS2C.class, PlayerLeaveS2C::read);
        reg(73, LoginChallengeS2C.class, LoginChallengeS2C::read);
    }

    /** id пакета из реестра; незарегистрированный пакет — {@link IllegalStateException}. */
    public static int idOf(Packet packet) {
        // The lookup uses the exact runtime class, so only the registered class itself resolves to
        // an id.
        Integer id = IDS.get(packet.getClass());
        if (id == null) throw new IllegalStateException("пакет не в реестре: " + packet.getClass().getName());
        return id;
    }

    public static void writeFrame(DataOutputStream out, Packet packet) throws IOException {
        // The body goes into a buffer first because its size is needed for the length header; for
        // example, PingC2S writes 8 bytes, so length is 10 and 14 bytes go out.
        ByteArrayOutputStream body = new ByteArrayOutputStream(64);
        packet.write(new DataOutputStream(body));
        out.writeInt(2 + body.size()); // length = id(2) + payload
        out.writeShort(idOf(packet));
        body.writeTo(out);
        // Flushes so that the whole frame leaves any buffering in out at once.
        out.flush();
    }

    /** Блокирующее чтение одного полного фрейма. */
    public static Packet readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A length below 2 cannot hold the id; the upper bound is checked before the body array is
        // allocated.
        if (length < 2 || length > SkoxProtocol.MAX_FRAME)
            throw new IOException("кадр вне лимитов: " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        // Decodes the id as a big-endian unsigned value, matching writeShort: the bytes 0x00 0x45
        // give 69, which is PongS2C.
        int id = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
        Reader reader = id < MAX_ID ? READERS[id] : null;
        if (reader == null) throw new IOException("неизвестный пакет: id " + id);
        // The reader sees only the bytes after the id, so it cannot run into the next frame, and
        // any bytes it leaves unread are dropped.
        return reader.read(new DataInputStream(new ByteArrayInputStream(body, 2, length - 2)));
    }
}
