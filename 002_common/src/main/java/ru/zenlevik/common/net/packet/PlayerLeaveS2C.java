/*
 * Server notice that a player left, holding only the 4-byte player id. That gives a body of 4
 * bytes and a frame length of 6.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: игрок покинул сервер. */
public record PlayerLeaveS2C(int id) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
    }

    public static PlayerLeaveS2C read(DataInput in) throws IOException {
        return new PlayerLeaveS2C(in.readInt());
    }
}
