// Stand-in for PrimeAPI's air hockey state at a tick: the puck and mallets, the last move the
// server heard from each seat, the score and games. Phases: 0 waiting, 1 countdown, 2 play,
// 3 goal, 4 won, 5 a new match asked.
package com.primeapi.mod.casino.net;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record HockeyState(long tick, int phase, int phaseTicks, double px, double py, double vx, double vy, double[] mx,
        double[] my, int[] heard, UUID[] players, String[] names, int[] scores, int[] games, String said, int asked,
        int inHalf, int sinceGoal, int winner) {
    public int seat(UUID player) {
        return Wire.seat(players, player);
    }

    public static HockeyState read(FriendlyByteBuf in) {
        return new HockeyState(in.readLong(), in.readVarInt(), in.readVarInt(), in.readDouble(), in.readDouble(),
                in.readDouble(), in.readDouble(), Wire.doubles(in), Wire.doubles(in), Wire.ints(in), Wire.players(in),
                Wire.strings(in), Wire.ints(in), Wire.ints(in), in.readUtf(), in.readInt(), in.readVarInt(), in.readVarInt(),
                in.readInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeLong(tick);
        out.writeVarInt(phase);
        out.writeVarInt(phaseTicks);
        out.writeDouble(px);
        out.writeDouble(py);
        out.writeDouble(vx);
        out.writeDouble(vy);
        Wire.doubles(out, mx);
        Wire.doubles(out, my);
        Wire.ints(out, heard);
        Wire.players(out, players);
        Wire.strings(out, names);
        Wire.ints(out, scores);
        Wire.ints(out, games);
        out.writeUtf(said);
        out.writeInt(asked);
        out.writeVarInt(inHalf);
        out.writeVarInt(sinceGoal);
        out.writeInt(winner);
    }
}
