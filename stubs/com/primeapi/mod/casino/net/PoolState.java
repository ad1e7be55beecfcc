// Stand-in for PrimeAPI's pool table state: the players by seat and the order they play, the rack
// before the last shot and now, the shot (its tick, -1 for none, angle and power), and the game's
// standing (groups 0 open, 1 solids, 2 stripes; the called pocket, -1 for none).
package com.primeapi.mod.casino.net;

import com.primeapi.mod.casino.game.Pool;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record PoolState(int game, boolean alone, UUID[] players, String[] names, int[] order, int turn, int winner,
        boolean broken, boolean ballInHand, boolean placed, boolean behindHead, int called, int shooting, double aim,
        int charging, int[] groups, int[] fouls, String lastFoul, String said, long shotAt, double angle, double power,
        Pool.Rack before, Pool.Rack now) {
    public int seat(UUID player) {
        return Wire.seat(players, player);
    }

    /** A seat's place in the order of play, or -1 when it plays from the next rack. */
    public int place(int seat) {
        for (int i = 0; i < order.length; i++) if (order[i] == seat) return i;
        return -1;
    }

    public static PoolState read(FriendlyByteBuf in) {
        return new PoolState(in.readVarInt(), in.readBoolean(), Wire.players(in), Wire.strings(in), Wire.ints(in), in.readInt(),
                in.readInt(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readInt(), in.readInt(),
                in.readDouble(), in.readInt(), Wire.ints(in), Wire.ints(in), in.readUtf(), in.readUtf(), in.readLong(),
                in.readDouble(), in.readDouble(), Pool.Rack.read(in), Pool.Rack.read(in));
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(game);
        out.writeBoolean(alone);
        Wire.players(out, players);
        Wire.strings(out, names);
        Wire.ints(out, order);
        out.writeInt(turn);
        out.writeInt(winner);
        out.writeBoolean(broken);
        out.writeBoolean(ballInHand);
        out.writeBoolean(placed);
        out.writeBoolean(behindHead);
        out.writeInt(called);
        out.writeInt(shooting);
        out.writeDouble(aim);
        out.writeInt(charging);
        Wire.ints(out, groups);
        Wire.ints(out, fouls);
        out.writeUtf(lastFoul);
        out.writeUtf(said);
        out.writeLong(shotAt);
        out.writeDouble(angle);
        out.writeDouble(power);
        before.write(out);
        now.write(out);
    }
}
