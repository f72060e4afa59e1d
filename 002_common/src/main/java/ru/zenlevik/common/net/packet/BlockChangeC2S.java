/*
 * Client request to change one block. write emits an 8-byte pos and a 2-byte block id, and read
 * takes them back in the same order, so the body is 10 bytes.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: запрос на смену блока. */
public record BlockChangeC2S(long pos, short blockId) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(pos);
        out.writeShort(blockId);
    }

    public static BlockChangeC2S read(DataInput in) throws IOException {
        return new BlockChangeC2S(in.readLong(), in.readShort());
    }
}
