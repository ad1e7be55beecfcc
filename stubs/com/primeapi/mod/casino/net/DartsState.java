// Stand-in for PrimeAPI's dart board state. Games as Darts names them; phases: 0 bull-up, 1 play,
// 2 leg won, 3 match won. Counts are each seat's score left (in round the clock, the number
// aimed at); in cricket, marks hold each seat's hits on each cricket number.
package com.primeapi.mod.casino.net;

import com.primeapi.mod.casino.game.Darts;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record DartsState(int game, int phase, int turn, int round, UUID[] players, String[] names, int[] counts,
        boolean[] opened, int[] legs, int[][] marks, List<Dart> darts, int[] dartsThrown, int[] scored, double[] bullUp,
        int charging, long seed, int since, int tipsy, boolean between, String said, int turnStart, int winner) {

    /** A dart in the board this turn: whose, where (mm from the middle) and what it hit. */
    public record Dart(int seat, double x, double y, Darts.Hit hit) {}

    public int seat(UUID player) {
        return Wire.seat(players, player);
    }

    public boolean plays(UUID player) {
        return seat(player) >= 0;
    }

    /** How many seats are taken. */
    public int playing() {
        int n = 0;
        for (UUID p : players) if (p != null) n++;
        return n;
    }

    /** A seat's average over three darts. */
    public double average(int seat) {
        return dartsThrown[seat] == 0 ? 0 : scored[seat] * 3.0 / dartsThrown[seat];
    }

    public static DartsState read(FriendlyByteBuf in) {
        return new DartsState(in.readVarInt(), in.readVarInt(), in.readInt(), in.readVarInt(), Wire.players(in),
                Wire.strings(in), Wire.ints(in), Wire.booleans(in), Wire.ints(in), Wire.grid(in),
                Wire.list(in, b -> new Dart(b.readVarInt(), b.readDouble(), b.readDouble(),
                        new Darts.Hit(b.readVarInt(), b.readVarInt()))),
                Wire.ints(in), Wire.ints(in), Wire.doubles(in), in.readInt(), in.readLong(), in.readVarInt(), in.readVarInt(),
                in.readBoolean(), in.readUtf(), in.readVarInt(), in.readInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(game);
        out.writeVarInt(phase);
        out.writeInt(turn);
        out.writeVarInt(round);
        Wire.players(out, players);
        Wire.strings(out, names);
        Wire.ints(out, counts);
        Wire.booleans(out, opened);
        Wire.ints(out, legs);
        Wire.grid(out, marks);
        Wire.list(out, darts, (b, d) -> {
            b.writeVarInt(d.seat());
            b.writeDouble(d.x());
            b.writeDouble(d.y());
            b.writeVarInt(d.hit().number());
            b.writeVarInt(d.hit().times());
        });
        Wire.ints(out, dartsThrown);
        Wire.ints(out, scored);
        Wire.doubles(out, bullUp);
        out.writeInt(charging);
        out.writeLong(seed);
        out.writeVarInt(since);
        out.writeVarInt(tipsy);
        out.writeBoolean(between);
        out.writeUtf(said);
        out.writeVarInt(turnStart);
        out.writeInt(winner);
    }
}
