package ru.zenlevik.client.game;

/**
 * Другой игрок, каким его видит клиент. Позицию и поворот пишет {@link GameClient} из PlayerMoveS2C,
 * читает кто угодно, отсюда volatile.
 */
public final class RemotePlayer {
    public final int id;
    public final String name;
    public volatile double x;
    public volatile double y;
    public volatile double z;
    public volatile float yaw;
    public volatile float pitch;

    public RemotePlayer(int id, String name, double x, double y, double z) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
