package ru.zenlevik.common.world;

/** Чанк: столб 16×{@link #HEIGHT}×16 блоков, id блока — short (0 — воздух). */
public final class Chunk {
    public static final int SIZE = 16;
    public static final int HEIGHT = 256;
    public static final int VOLUME = SIZE * HEIGHT * SIZE;

    private final short[] blocks = new short[VOLUME];

    /** Локальные x, z — 0..15; y вне 0..HEIGHT-1 — воздух. */
    public short get(int x, int y, int z) {
        return y < 0 || y >= HEIGHT ? 0 : blocks[index(x, y, z)];
    }

    /** y вне 0..HEIGHT-1 игнорируется: выше и ниже мира блоков нет. */
    public void set(int x, int y, int z, short blockId) {
        if (y >= 0 && y < HEIGHT) blocks[index(x, y, z)] = blockId;
    }

    /** Порядок блоков в памяти и в {@link ChunkCodec}: y, затем z, затем x. */
    static int index(int x, int y, int z) {
        return (y * SIZE + z) * SIZE + x;
    }

    short[] blocks() {
        return blocks;
    }
}
