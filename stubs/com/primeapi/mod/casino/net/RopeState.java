// Stand-in for PrimeAPI's VIP rope state: open or shut, and the game tick it last moved.
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record RopeState(boolean opened, long since) {
    /** Ticks the rope takes to swing open or shut. */
    private static final double SWING = 20;
    public static final RopeState SHUT = new RopeState(false, -1_000_000L);

    /** How far open the rope is at this time, 0 to 1. */
    public double open(double t) {
        double moved = Math.max(0, Math.min(1, (t - since) / SWING));
        return opened ? moved : 1 - moved;
    }

    public static RopeState read(FriendlyByteBuf in) {
        return new RopeState(in.readBoolean(), in.readLong());
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(opened);
        out.writeLong(since);
    }
}
