// Stand-in for PrimeAPI's slot machine state as the server tells it: the reels' stops, which
// reels this spin turned (bits) and any nudge, the wheel's stop (hundredths, -1 for none), the
// round's phase (0 idle, 1 second go offered, 2 paid, 3 jackpot spin), and the money.
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record SlotState(int seq, int age, int phase, int[] stops, int spun, int nudged, int wheel, long balance,
        long bet, long win, long wheelWin, boolean jackpot, long[] steps) {
    public static SlotState read(FriendlyByteBuf in) {
        return new SlotState(in.readVarInt(), in.readVarInt(), in.readVarInt(), Wire.ints(in), in.readVarInt(), in.readInt(),
                in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readBoolean(), Wire.longs(in));
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(seq);
        out.writeVarInt(age);
        out.writeVarInt(phase);
        Wire.ints(out, stops);
        out.writeVarInt(spun);
        out.writeInt(nudged);
        out.writeInt(wheel);
        out.writeLong(balance);
        out.writeLong(bet);
        out.writeLong(win);
        out.writeLong(wheelWin);
        out.writeBoolean(jackpot);
        Wire.longs(out, steps);
    }
}
