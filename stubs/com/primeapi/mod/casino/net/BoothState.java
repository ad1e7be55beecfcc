// Stand-in for PrimeAPI's booth table state: the clan holding it, and the drink served (-1 none).
package com.primeapi.mod.casino.net;

import net.minecraft.network.FriendlyByteBuf;

public record BoothState(String clan, int clanColor, int drink, long servedAt) {
    public static BoothState read(FriendlyByteBuf in) {
        return new BoothState(in.readUtf(), in.readInt(), in.readInt(), in.readLong());
    }

    public void write(FriendlyByteBuf out) {
        out.writeUtf(clan);
        out.writeInt(clanColor);
        out.writeInt(drink);
        out.writeLong(servedAt);
    }
}
