package ru.zenlevik.common.math;

/** Координаты блока с упаковкой в long (x — старшие 26 бит, z — следующие 26, y — младшие 12). */
public record BlockPos(int x, int y, int z) {

    public long asLong() {
        // Each field is masked to its width so a negative one doesn't spill into its neighbours.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static BlockPos fromLong(long packed) {
        // Shifting the field to the top and back down arithmetically restores its sign.
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }
}
