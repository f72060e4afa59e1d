/*
 * Server notice of a changed block, with the same 10-byte layout as BlockChangeC2S. The two are
 * told apart only by frame id, 67 here and 3 there.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: изменился блок. */
public record BlockChangeS2C(long pos, short blockId) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(pos);
        out.writeShort(blockId);
    }

    public static BlockChangeS2C read(DataInput in) throws IOException {
        return new BlockChangeS2C(in.readLong(), in.readShort());
    }
}
