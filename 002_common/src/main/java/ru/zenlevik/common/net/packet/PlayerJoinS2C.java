package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: игрок вошёл — его id, ник и позиция. */
public record PlayerJoinS2C(int id, String name, double x, double y, double z) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        // Order must match read: the id, the UTF name, then three doubles.
        out.writeInt(id);
        out.writeUTF(name);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    public static PlayerJoinS2C read(DataInput in) throws IOException {
        return new PlayerJoinS2C(in.readInt(), in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble());
    }
}
