/*
 * Client chat line, sent as writeUTF data: a 2-byte length followed by modified UTF-8. Text longer
 * than 65535 encoded bytes cannot be written.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: реплика в чат. */
public record ChatC2S(String text) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(text);
    }

    public static ChatC2S read(DataInput in) throws IOException {
        return new ChatC2S(in.readUTF());
    }
}
