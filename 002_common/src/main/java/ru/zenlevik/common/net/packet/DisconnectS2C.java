/*
 * Server disconnect carrying a reason string in writeUTF form. The reason is limited to 65535
 * encoded bytes, and read takes back exactly that one string.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: разрыв соединения с указанием причины. */
public record DisconnectS2C(String reason) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(reason);
    }

    public static DisconnectS2C read(DataInput in) throws IOException {
        return new DisconnectS2C(in.readUTF());
    }
}
