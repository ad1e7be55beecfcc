// Stand-in for PrimeAPI's shuffleboard state: the players by seat, the seats in order of play
// (a place's side is place % sides), points by side, the end and the slide being played out
// (its tick, -1 for none, the weight, lean and strength) with the board before it and now.
package com.primeapi.mod.casino.net;

import com.primeapi.mod.casino.game.Shuffle;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record ShuffleState(int game, boolean alone, boolean setup, UUID[] players, String[] names, int[] seats,
        int[] points, int end, boolean reversed, int turn, int winner, int slid, int weights, int weight, double lean,
        double strength, long slidAt, String said, Shuffle.Board before, Shuffle.Board now) {
    public int seat(UUID player) {
        return Wire.seat(players, player);
    }

    /** A seat's place in the order of play, or -1. */
    public int place(int seat) {
        for (int i = 0; i < seats.length; i++) if (seats[i] == seat) return i;
        return -1;
    }

    public int side(int place) {
        return place % points.length;
    }

    public static ShuffleState read(FriendlyByteBuf in) {
        return new ShuffleState(in.readVarInt(), in.readBoolean(), in.readBoolean(), Wire.players(in), Wire.strings(in),
                Wire.ints(in), Wire.ints(in), in.readVarInt(), in.readBoolean(), in.readInt(), in.readInt(), in.readVarInt(),
                in.readVarInt(), in.readVarInt(), in.readDouble(), in.readDouble(), in.readLong(), in.readUtf(),
                Shuffle.Board.read(in), Shuffle.Board.read(in));
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(game);
        out.writeBoolean(alone);
        out.writeBoolean(setup);
        Wire.players(out, players);
        Wire.strings(out, names);
        Wire.ints(out, seats);
        Wire.ints(out, points);
        out.writeVarInt(end);
        out.writeBoolean(reversed);
        out.writeInt(turn);
        out.writeInt(winner);
        out.writeVarInt(slid);
        out.writeVarInt(weights);
        out.writeVarInt(weight);
        out.writeDouble(lean);
        out.writeDouble(strength);
        out.writeLong(slidAt);
        out.writeUtf(said);
        before.write(out);
        now.write(out);
    }
}
