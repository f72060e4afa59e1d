/*
 * Server id sent to the client as a single writeUTF string, a 2-byte length followed by modified
 * UTF-8. read takes back exactly that string.
 */
package ru.zenlevik.common.net.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ru.zenlevik.common.net.Packet;

/** Сервер→клиент: id сервера для проверки входа. */
public record LoginChallengeS2C(String serverId) implements Packet {
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(serverId);
    }

    public static LoginChallengeS2C read(DataInput in) throws IOException {
        return new LoginChallengeS2C(in.readUTF());
    }
}
