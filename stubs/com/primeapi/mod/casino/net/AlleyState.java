// Stand-in for PrimeAPI's alley roller state: whose lane, the game's start tick (-1 none), the
// score, balls left and rolls (score -1 while a ball is still rolling), the lane's best, and the
// rivals on the lanes beside with the winner once all are done.
package com.primeapi.mod.casino.net;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record AlleyState(UUID player, String name, long startedAt, boolean over, int score, int balls, List<Rolled> rolls,
        int best, String bestName, List<Rival> rivals, String winner, int winnerScore) {
    /** A roll: its tick, aim (radians), strength and score. */
    public record Rolled(long at, float yaw, float strength, int score) {}

    public record Rival(String name, int score, int balls) {}

    public static AlleyState read(FriendlyByteBuf in) {
        return new AlleyState(in.readBoolean() ? in.readUUID() : null, in.readUtf(), in.readLong(), in.readBoolean(),
                in.readVarInt(), in.readVarInt(), Wire.list(in, b -> new Rolled(b.readLong(), b.readFloat(), b.readFloat(),
                        b.readInt())), in.readVarInt(), in.readUtf(),
                Wire.list(in, b -> new Rival(b.readUtf(), b.readVarInt(), b.readVarInt())), in.readUtf(), in.readVarInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(player != null);
        if (player != null) out.writeUUID(player);
        out.writeUtf(name);
        out.writeLong(startedAt);
        out.writeBoolean(over);
        out.writeVarInt(score);
        out.writeVarInt(balls);
        Wire.list(out, rolls, (b, r) -> {
            b.writeLong(r.at());
            b.writeFloat(r.yaw());
            b.writeFloat(r.strength());
            b.writeInt(r.score());
        });
        out.writeVarInt(best);
        out.writeUtf(bestName);
        Wire.list(out, rivals, (b, r) -> {
            b.writeUtf(r.name());
            b.writeVarInt(r.score());
            b.writeVarInt(r.balls());
        });
        out.writeUtf(winner);
        out.writeVarInt(winnerScore);
    }
}
