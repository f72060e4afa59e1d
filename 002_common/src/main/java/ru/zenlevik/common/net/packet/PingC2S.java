/*
 * Client ping carrying an 8-byte nonce, so the body is 8 bytes and the frame length is 10. PongS2C
 * uses the same layout.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: проверка связи. */
public record PingC2S(long nonce) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(nonce);
    }

    public static PingC2S read(DataInput in) throws IOException {
        return new PingC2S(in.readLong());
    }
}
