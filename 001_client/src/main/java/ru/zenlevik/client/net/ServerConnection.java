package ru.zenlevik.client.net;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.zenlevik.common.SkoxProtocol;
import ru.zenlevik.common.net.Packet;
import ru.zenlevik.common.net.Packets;

/**
 * Клиентское соединение с сервером: сокет, очередь входящих пакетов, которую наполняет читающий поток,
 * и синхронизированный метод отправки.
 */
public final class ServerConnection implements Closeable {

    private final Socket socket;
    private final DataOutputStream out;
    private final BlockingQueue<Packet> inbound = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    private volatile String closeReason = "соединение закрыто";

    private ServerConnection(final Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Подключается к серверу, отправляет приветственное число и запускает виртуальный поток чтения. */
    public static ServerConnection connect(final String host, final int port) throws IOException {
        final Socket socket = new Socket();
        // Connect waits at most 5000 ms; no read timeout is set, so the reader blocks until data
        // arrives or the socket is closed.
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setTcpNoDelay(true);
        final ServerConnection conn = new ServerConnection(socket);
        // This greeting must be the first bytes on the stream, so it is written before the reader
        // starts and before any send; the server must expect the same number.
        conn.out.writeInt(SkoxProtocol.MAGIC);
        conn.out.flush();
        Thread.startVirtualThread(conn::readLoop);
        return conn;
    }

    private void readLoop() {
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed) {
                // The queue is unbounded, so offer never drops a frame.
                inbound.offer(Packets.readFrame(in));
            }
        } catch (IOException e) {
            // After a local close() the read error is expected, so the earlier reason is kept.
            if (!closed) {
                closeReason = "обрыв связи: " + e.getMessage();
            }
        } finally {
            // Runs on any exit, including runtime errors, so later send() calls fail instead of
            // writing.
            closed = true;
            closeSocket();
        }
    }

    /** Отправляет пакет; поток вывода общий, поэтому вызовы сериализуются, а после закрытия кидает причину. */
    public synchronized void send(final Packet packet) throws IOException {
        if (closed) {
            throw new IOException(closeReason);
        }
        Packets.writeFrame(out, packet);
    }

    /** Неблокирующий опрос входящей очереди; при пустой очереди возвращает {@code null}. */
    public Packet poll() {
        return inbound.poll();
    }

    /**
     * Ждёт следующий пакет до {@code timeoutMs}, а на таймауте вернёт {@code null}; если соединение закрыто
     * и очередь пуста, кидает исключение с причиной закрытия.
     */
    public Packet await(final long timeoutMs) throws IOException {
        try {
            final Packet packet = inbound.poll(timeoutMs, TimeUnit.MILLISECONDS);
            // Packets received before the close are still returned; the error comes only once they
            // are drained.
            if (packet == null && closed && inbound.isEmpty()) {
                throw new IOException(closeReason);
            }
            return packet;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("ожидание прервано");
        }
    }

    /** Открыто ли соединение. */
    public boolean alive() {
        return !closed;
    }

    /** Закрывает соединение, читающий поток завершится следом от ошибки чтения. */
    @Override
    public void close() {
        closed = true;
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // ошибка закрытия сокета игнорируется
        }
    }
}
