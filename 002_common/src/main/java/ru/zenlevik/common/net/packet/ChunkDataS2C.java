package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/**
 * Сервер→клиент: данные чанка.
 *
 * @param cx координата чанка по X
 * @param cz координата чанка по Z
 * @param data бинарные данные чанка
 */
public record ChunkDataS2C(int cx, int cz, byte[] data) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(cx);
        out.writeInt(cz);
        // The length prefix lets read size the array; payload is 12 + data.length bytes.
        out.writeInt(data.length);
        out.write(data);
    }

    public static ChunkDataS2C read(DataInput in) throws IOException {
        int cx = in.readInt();
        int cz = in.readInt();
        // A negative count throws NegativeArraySizeException; a count past the remaining bytes
        // ends in EOFException.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new ChunkDataS2C(cx, cz, data);
    }
}
