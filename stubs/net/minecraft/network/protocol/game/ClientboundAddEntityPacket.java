// Stand-in for Minecraft's add-entity packet: the id, uuid, place and data a client entity is made from.
package net.minecraft.network.protocol.game;

import java.util.UUID;

/**
 * Has no type, rotation or motion, unlike Minecraft's.
 */
public class ClientboundAddEntityPacket {
    private final int id;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    private final int data;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, int data) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getData() { return data; }
}
