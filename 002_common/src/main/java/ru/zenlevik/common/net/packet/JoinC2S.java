/*
 * Client request to join the world. The body is empty, so the frame length is 2 and the frame is 6
 * bytes on the wire; read consumes no input.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Клиент→сервер: вход в мир (пакет без тела). */
public record JoinC2S() implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
    }

    public static JoinC2S read(DataInput in) throws IOException {
        return new JoinC2S();
    }
}
