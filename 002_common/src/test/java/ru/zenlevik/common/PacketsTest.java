package ru.zenlevik.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.zenlevik.common.net.Packet;
import ru.zenlevik.common.net.Packets;
import ru.zenlevik.common.net.packet.*;

class PacketsTest {

    private static Packet roundTrip(Packet packet) throws IOException {
        var bytes = new ByteArrayOutputStream();
        Packets.writeFrame(new DataOutputStream(bytes), packet);
        return Packets.readFrame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static DataInputStream frame(int length, int id) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(length);
        out.writeShort(id);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void everyRegisteredPacketSurvivesItsFrame() throws IOException {
        List<Packet> all = List.of(new HelloC2S(3, "ёж"), new MoveC2S(-1.5, 64, 2.25, 90f, -12.5f),
                new BlockChangeC2S(-7L, (short) 3), new ChatC2S("привет"), new PingC2S(42), new JoinC2S(),
                new HelloAckS2C(7, 1, 2, 3), new DisconnectS2C("кик"), new BlockChangeS2C(9L, (short) -1),
                new ChatS2C("a: b"), new PongS2C(-42), new PlayerJoinS2C(5, "bob", -8.5, 4, 0.25),
                new PlayerMoveS2C(5, 1, -2, 3, 45f, 10f), new PlayerLeaveS2C(5), new LoginChallengeS2C("ab12"));
        for (Packet packet : all) {
            assertEquals(packet, roundTrip(packet));
        }
        var chunk = (ChunkDataS2C) roundTrip(new ChunkDataS2C(-1, 2, new byte[] {1, 2, 3}));
        assertEquals(-1, chunk.cx());
        assertEquals(2, chunk.cz());
        assertArrayEquals(new byte[] {1, 2, 3}, chunk.data());
    }

    @Test
    void brokenFramesAreIoErrors() {
        var tooShort = assertThrows(IOException.class, () -> Packets.readFrame(frame(1, 1)));
        assertTrue(tooShort.getMessage().contains("вне лимитов"));
        assertThrows(IOException.class, () -> Packets.readFrame(frame(SkoxProtocol.MAX_FRAME + 1, 1)));
        var unknown = assertThrows(IOException.class, () -> Packets.readFrame(frame(2, 7)));
        assertTrue(unknown.getMessage().contains("id 7"));
        assertThrows(IOException.class, () -> Packets.readFrame(frame(2, 300)));
    }
}
