/*
 * Server chat line, laid out like ChatC2S as one writeUTF string. It is told apart from ChatC2S
 * only by frame id, 68 here and 4 there.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: реплика в чат. */
public record ChatS2C(String text) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(text);
    }

    public static ChatS2C read(DataInput in) throws IOException {
        return new ChatS2C(in.readUTF());
    }
}
