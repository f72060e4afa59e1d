/*
 * Client handshake: a 4-byte protocol version followed by the name as a writeUTF string. read must
 * keep this order, because the int has no length prefix of its own.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: рукопожатие. */
public record HelloC2S(int protocolVersion, String name) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(protocolVersion);
        out.writeUTF(name);
    }

    public static HelloC2S read(DataInput in) throws IOException {
        return new HelloC2S(in.readInt(), in.readUTF());
    }
}
