package ru.zenlevik.common.net;

import java.io.DataOutput;
import java.io.IOException;

/** Сетевой пакет протокола Skox: уметь записать своё тело в DataOutput. Тип пакета кодируется
 * не самим интерфейсом, а registry в {@link Packets} (Packets.idOf). */
public interface Packet {
    /**
     * Writes only the payload; the length and id are prepended by Packets.writeFrame.
     */
    void write(DataOutput out) throws IOException;
}
