// Stand-in for PrimeAPI's machine state: the last round (null before any), how old it is in
// ticks, the bet it was played at and the jackpot it won, the balance and the bet steps.
package com.primeapi.mod.casino.net;

import com.primeapi.mod.casino.game.Round;
import net.minecraft.network.FriendlyByteBuf;

public record MachineState(int seq, int age, Round round, long balance, long bet, long jackpotWon, long[] steps) {
    public static MachineState read(FriendlyByteBuf in) {
        return new MachineState(in.readVarInt(), in.readVarInt(), in.readBoolean() ? Round.read(in) : null, in.readLong(),
                in.readLong(), in.readLong(), Wire.longs(in));
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(seq);
        out.writeVarInt(age);
        out.writeBoolean(round != null);
        if (round != null) round.write(out);
        out.writeLong(balance);
        out.writeLong(bet);
        out.writeLong(jackpotWon);
        Wire.longs(out, steps);
    }
}
