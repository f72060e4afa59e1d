/*
 * Server reply to PingC2S with the same 8-byte nonce layout. The two packets differ on the wire
 * only by frame id, 69 here and 5 there.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: ответ на {@link PingC2S}. */
public record PongS2C(long nonce) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(nonce);
    }

    public static PongS2C read(DataInput in) throws IOException {
        return new PongS2C(in.readLong());
    }
}
