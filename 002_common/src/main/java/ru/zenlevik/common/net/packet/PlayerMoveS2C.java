package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: другой игрок сдвинулся или повернулся. */
public record PlayerMoveS2C(int id, double x, double y, double z, float yaw, float pitch) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        // The id, three doubles, two floats: 36 payload bytes, in the order read takes them.
        out.writeInt(id);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(pitch);
    }

    public static PlayerMoveS2C read(DataInput in) throws IOException {
        return new PlayerMoveS2C(in.readInt(), in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.readFloat());
    }
}
