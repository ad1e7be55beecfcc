// Stand-in for PrimeAPI's roulette table state. Phases: 0 open, 1 betting, 2 spinning, 3 paid;
// the result is -1 until the ball lands, and past holds the last numbers, newest first.
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record RouletteState(int phase, int round, int age, int clock, long least, long most, long balance, int[] past,
        int result, Seat[] seats, long[] steps, int you) {

    /** A seat's stakes: spots (Roulette.layout indexes) with the amount on each, what it won, and whether it asked to spin. */
    public record Seat(int[] spots, long[] amounts, long staked, long won, boolean ready, boolean again) {
        /** What is staked on a spot. */
        public long on(int spot) {
            long sum = 0;
            for (int k = 0; k < spots.length; k++) if (spots[k] == spot) sum += amounts[k];
            return sum;
        }

        static Seat read(FriendlyByteBuf in) {
            return new Seat(Wire.ints(in), Wire.longs(in), in.readLong(), in.readLong(), in.readBoolean(), in.readBoolean());
        }

        void write(FriendlyByteBuf out) {
            Wire.ints(out, spots);
            Wire.longs(out, amounts);
            out.writeLong(staked);
            out.writeLong(won);
            out.writeBoolean(ready);
            out.writeBoolean(again);
        }
    }

    public static RouletteState read(FriendlyByteBuf in) {
        int phase = in.readVarInt(), round = in.readVarInt(), age = in.readVarInt(), clock = in.readVarInt();
        long least = in.readLong(), most = in.readLong(), balance = in.readLong();
        int[] past = Wire.ints(in);
        int result = in.readInt();
        Seat[] seats = new Seat[in.readVarInt()];
        for (int i = 0; i < seats.length; i++) seats[i] = Seat.read(in);
        return new RouletteState(phase, round, age, clock, least, most, balance, past, result, seats, Wire.longs(in), in.readInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(phase);
        out.writeVarInt(round);
        out.writeVarInt(age);
        out.writeVarInt(clock);
        out.writeLong(least);
        out.writeLong(most);
        out.writeLong(balance);
        Wire.ints(out, past);
        out.writeInt(result);
        out.writeVarInt(seats.length);
        for (Seat s : seats) s.write(out);
        Wire.longs(out, steps);
        out.writeInt(you);
    }
}
