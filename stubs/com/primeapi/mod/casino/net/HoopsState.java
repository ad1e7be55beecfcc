// Stand-in for PrimeAPI's arcade hoops state: whose machine, the game's start tick (-1 none), the
// score and shots, the machine's best, and the rival beside when playing head to head.
package com.primeapi.mod.casino.net;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record HoopsState(UUID player, String name, long startedAt, boolean overtime, int score, List<Shot> shots,
        int best, String bestName, String versus, int versusScore) {
    /** A throw: its tick, aim (yaw radians, pitch degrees), strength, and whether it sank. */
    public record Shot(long at, float yaw, float pitch, float strength, boolean made) {}

    public static HoopsState read(FriendlyByteBuf in) {
        return new HoopsState(in.readBoolean() ? in.readUUID() : null, in.readUtf(), in.readLong(), in.readBoolean(),
                in.readVarInt(), Wire.list(in, b -> new Shot(b.readLong(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readBoolean())), in.readVarInt(), in.readUtf(), in.readUtf(), in.readVarInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(player != null);
        if (player != null) out.writeUUID(player);
        out.writeUtf(name);
        out.writeLong(startedAt);
        out.writeBoolean(overtime);
        out.writeVarInt(score);
        Wire.list(out, shots, (b, s) -> {
            b.writeLong(s.at());
            b.writeFloat(s.yaw());
            b.writeFloat(s.pitch());
            b.writeFloat(s.strength());
            b.writeBoolean(s.made());
        });
        out.writeVarInt(best);
        out.writeUtf(bestName);
        out.writeUtf(versus);
        out.writeVarInt(versusScore);
    }
}
