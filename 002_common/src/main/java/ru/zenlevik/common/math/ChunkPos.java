package ru.zenlevik.common.math;

/** Координаты чанка с упаковкой в long (cx — старшие 32 бита, cz — младшие). */
public record ChunkPos(int cx, int cz) {

    public static ChunkPos ofBlock(int blockX, int blockZ) {
        // Arithmetic shift floors negatives: block -1 maps to chunk -1, not 0.
        return new ChunkPos(blockX >> 4, blockZ >> 4);
    }

    public long asLong() {
        // cz is masked so its sign bits don't overwrite cx; (1, -1) packs to 0x00000001_FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static ChunkPos fromLong(long packed) {
        // The shift recovers the signed cx; the plain int cast keeps the low 32 bits as cz.
        return new ChunkPos((int) (packed >> 32), (int) packed);
    }

    /** Минимальная блок-координата чанка — добавить 0..15, чтобы получить абсолютную. */
    public int minBlockX() { return cx << 4; }
    public int minBlockZ() { return cz << 4; }
}
