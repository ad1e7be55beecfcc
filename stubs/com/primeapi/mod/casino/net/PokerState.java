// Stand-in for PrimeAPI's Hold'em table state. Phases: 0 waiting, 1 between hands, 2 pre-flop,
// 3 flop, 4 turn, 5 river, 6 showdown. A seat's last move: 0 none, then fold, check, call, bet,
// raise, all in.
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record PokerState(int hand, int phase, int[] board, Seat[] seats, int turn, int you, int button, int clock, long big,
        long pot, long toMatch, long leastRaiseTo, long leastBuyIn, long mostBuyIn, long balance, boolean noLimit) {

    /** A seat: who (empty for none), chips in front, bet this street, cards (-1 face down), the hand made. */
    public record Seat(String name, long stack, long bet, int[] cards, boolean in, boolean folded, int last, long won,
            String made) {
        static Seat read(FriendlyByteBuf in) {
            return new Seat(in.readUtf(), in.readLong(), in.readLong(), Wire.ints(in), in.readBoolean(), in.readBoolean(),
                    in.readVarInt(), in.readLong(), in.readUtf());
        }

        void write(FriendlyByteBuf out) {
            out.writeUtf(name);
            out.writeLong(stack);
            out.writeLong(bet);
            Wire.ints(out, cards);
            out.writeBoolean(in);
            out.writeBoolean(folded);
            out.writeVarInt(last);
            out.writeLong(won);
            out.writeUtf(made);
        }
    }

    public static PokerState read(FriendlyByteBuf in) {
        int hand = in.readVarInt(), phase = in.readVarInt();
        int[] board = Wire.ints(in);
        Seat[] seats = new Seat[in.readVarInt()];
        for (int i = 0; i < seats.length; i++) seats[i] = Seat.read(in);
        return new PokerState(hand, phase, board, seats, in.readInt(), in.readInt(), in.readInt(), in.readVarInt(),
                in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(),
                in.readBoolean());
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(hand);
        out.writeVarInt(phase);
        Wire.ints(out, board);
        out.writeVarInt(seats.length);
        for (Seat s : seats) s.write(out);
        out.writeInt(turn);
        out.writeInt(you);
        out.writeInt(button);
        out.writeVarInt(clock);
        out.writeLong(big);
        out.writeLong(pot);
        out.writeLong(toMatch);
        out.writeLong(leastRaiseTo);
        out.writeLong(leastBuyIn);
        out.writeLong(mostBuyIn);
        out.writeLong(balance);
        out.writeBoolean(noLimit);
    }
}
