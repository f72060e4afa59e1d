/*
 * Server reply to the handshake: a 4-byte player id and three 8-byte doubles for the position.
 * That makes a 28-byte body and a frame length of 30. read takes the fields back in write order.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: ответ на рукопожатие — id игрока и его позиция. */
public record HelloAckS2C(int playerId, double x, double y, double z) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(playerId);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    public static HelloAckS2C read(DataInput in) throws IOException {
        return new HelloAckS2C(in.readInt(), in.readDouble(), in.readDouble(), in.readDouble());
    }
}
