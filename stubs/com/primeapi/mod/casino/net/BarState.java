// Stand-in for PrimeAPI's bar stool state. Phases: 0 nothing poured, 1 pouring, 2 served, 3 in
// hand. The drink is a menu index (-1 none), the level in thousandths of a full glass, the sitter
// an entity id (-1 none).
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record BarState(int phase, int drink, int sitter, int age, int level, boolean sipping, long balance,
        boolean cutOff, boolean vip, boolean soda, int tolerance) {
    public static BarState read(FriendlyByteBuf in) {
        return new BarState(in.readVarInt(), in.readInt(), in.readInt(), in.readVarInt(), in.readVarInt(), in.readBoolean(),
                in.readLong(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readVarInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(phase);
        out.writeInt(drink);
        out.writeInt(sitter);
        out.writeVarInt(age);
        out.writeVarInt(level);
        out.writeBoolean(sipping);
        out.writeLong(balance);
        out.writeBoolean(cutOff);
        out.writeBoolean(vip);
        out.writeBoolean(soda);
        out.writeVarInt(tolerance);
    }
}
