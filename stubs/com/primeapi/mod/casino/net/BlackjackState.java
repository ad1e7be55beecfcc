// Stand-in for PrimeAPI's Blackjack table state. Phases: 0 waiting, 1 betting, 2 dealing,
// 3 insurance asked, 4 players act, 5 dealer plays, 6 paid. Cards are as Cards gives them, -1
// face down. A hand's result: 0 open, 1 won, 2 lost, 3 push, 4 blackjack, 5 surrendered, 6 bust.
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record BlackjackState(int phase, int round, int clock, int[] dealer, Seat[] seats, int you, int turnSeat,
        int turnHand, long least, long most, long balance, long[] steps, boolean noLimit, boolean mayDouble,
        boolean maySplit, boolean maySurrender) {

    public record Hand(int[] cards, long bet, long paid, int result) {
        static Hand read(FriendlyByteBuf in) {
            return new Hand(Wire.ints(in), in.readLong(), in.readLong(), in.readVarInt());
        }

        void write(FriendlyByteBuf out) {
            Wire.ints(out, cards);
            out.writeLong(bet);
            out.writeLong(paid);
            out.writeVarInt(result);
        }
    }

    /** A seat: who sits (empty for none), the bet laid, the last round's bet, the hands, insurance. */
    public record Seat(String name, long bet, long lastBet, Hand[] hands, long insurance, boolean answered) {
        static Seat read(FriendlyByteBuf in) {
            String name = in.readUtf();
            long bet = in.readLong(), lastBet = in.readLong();
            Hand[] hands = new Hand[in.readVarInt()];
            for (int i = 0; i < hands.length; i++) hands[i] = Hand.read(in);
            return new Seat(name, bet, lastBet, hands, in.readLong(), in.readBoolean());
        }

        void write(FriendlyByteBuf out) {
            out.writeUtf(name);
            out.writeLong(bet);
            out.writeLong(lastBet);
            out.writeVarInt(hands.length);
            for (Hand h : hands) h.write(out);
            out.writeLong(insurance);
            out.writeBoolean(answered);
        }
    }

    public static BlackjackState read(FriendlyByteBuf in) {
        int phase = in.readVarInt(), round = in.readVarInt(), clock = in.readVarInt();
        int[] dealer = Wire.ints(in);
        Seat[] seats = new Seat[in.readVarInt()];
        for (int i = 0; i < seats.length; i++) seats[i] = Seat.read(in);
        return new BlackjackState(phase, round, clock, dealer, seats, in.readInt(), in.readInt(), in.readInt(),
                in.readLong(), in.readLong(), in.readLong(), Wire.longs(in), in.readBoolean(), in.readBoolean(),
                in.readBoolean(), in.readBoolean());
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(phase);
        out.writeVarInt(round);
        out.writeVarInt(clock);
        Wire.ints(out, dealer);
        out.writeVarInt(seats.length);
        for (Seat s : seats) s.write(out);
        out.writeInt(you);
        out.writeInt(turnSeat);
        out.writeInt(turnHand);
        out.writeLong(least);
        out.writeLong(most);
        out.writeLong(balance);
        Wire.longs(out, steps);
        out.writeBoolean(noLimit);
        out.writeBoolean(mayDouble);
        out.writeBoolean(maySplit);
        out.writeBoolean(maySurrender);
    }
}
