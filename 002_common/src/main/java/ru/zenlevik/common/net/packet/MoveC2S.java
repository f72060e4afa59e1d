package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: игрок сдвинулся или повернулся. */
public record MoveC2S(double x, double y, double z, float yaw, float pitch) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        // Three doubles then two floats, 32 payload bytes in all; read takes the same order.
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.writeFloat(yaw);
        out.writeFloat(pitch);
    }

    public static MoveC2S read(DataInput in) throws IOException {
        return new MoveC2S(in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
    }
}
