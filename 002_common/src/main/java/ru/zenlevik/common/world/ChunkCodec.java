package ru.zenlevik.common.world;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.zenlevik.common.math.ChunkPos;

/**
 * Байты чанка в {@code ChunkDataS2C}: {@link Chunk#VOLUME} id блоков, по u16 big-endian, в порядке
 * {@link Chunk#index} (y, затем z, затем x). Других полей нет.
 */
public final class ChunkCodec {
    private ChunkCodec() {}

    public static final int BYTES = Chunk.VOLUME * 2;

    public static byte[] serialize(Chunk chunk) {
        ByteBuffer buf = ByteBuffer.allocate(BYTES);
        buf.asShortBuffer().put(chunk.blocks());
        return buf.array();
    }

    /** Длина не та — {@link IOException}: чанк пришёл битым. */
    public static Chunk deserialize(ChunkPos pos, byte[] data) throws IOException {
        if (data.length != BYTES) throw new IOException("чанк " + pos + ": " + data.length + " байт, ждали " + BYTES);
        Chunk chunk = new Chunk();
        ByteBuffer.wrap(data).asShortBuffer().get(chunk.blocks());
        return chunk;
    }
}
