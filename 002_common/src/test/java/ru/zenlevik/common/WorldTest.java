package ru.zenlevik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import ru.zenlevik.common.math.BlockPos;
import ru.zenlevik.common.math.ChunkPos;
import ru.zenlevik.common.world.Chunk;
import ru.zenlevik.common.world.ChunkCodec;

class WorldTest {

    @Test
    void positionsPackToLongAndBackWithNegatives() {
        for (BlockPos pos : new BlockPos[] {new BlockPos(0, 0, 0), new BlockPos(-1, -1, -1),
                new BlockPos(33554431, 2047, -33554432), new BlockPos(-33554432, -2048, 33554431)}) {
            assertEquals(pos, BlockPos.fromLong(pos.asLong()));
        }
        assertNotEquals(new BlockPos(1, 0, 0).asLong(), new BlockPos(0, 0, 1).asLong());
        for (ChunkPos pos : new ChunkPos[] {new ChunkPos(1, -1), new ChunkPos(-1, 1),
                new ChunkPos(Integer.MIN_VALUE, Integer.MAX_VALUE)}) {
            assertEquals(pos, ChunkPos.fromLong(pos.asLong()));
        }
        assertEquals(new ChunkPos(-1, 0), ChunkPos.ofBlock(-1, 15));
    }

    @Test
    void chunkBytesBecomeAChunk() throws IOException {
        Chunk chunk = new Chunk();
        chunk.set(0, 0, 0, (short) 1);
        chunk.set(15, Chunk.HEIGHT - 1, 3, (short) -2);
        Chunk back = ChunkCodec.deserialize(new ChunkPos(0, 0), ChunkCodec.serialize(chunk));
        assertEquals(1, back.get(0, 0, 0));
        assertEquals(-2, back.get(15, Chunk.HEIGHT - 1, 3));
        assertEquals(0, back.get(3, 15, 15));
        // The layout is plain: block (x, y, z) is the u16 at 2 * ((y * 16 + z) * 16 + x).
        byte[] raw = new byte[ChunkCodec.BYTES];
        raw[2 * ((2 * 16 + 3) * 16 + 1) + 1] = 5;
        assertEquals(5, ChunkCodec.deserialize(new ChunkPos(0, 0), raw).get(1, 2, 3));
        assertThrows(IOException.class, () -> ChunkCodec.deserialize(new ChunkPos(0, 0), new byte[10]));
    }
}
