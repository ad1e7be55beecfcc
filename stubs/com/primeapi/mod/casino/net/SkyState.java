// Stand-in for PrimeAPI's telescope state: tonight's figures (Sky figure ids) with their places
// (yaw, pitch, size, lean for each), which are linked (bits), who sits at each seat, and each
// seat's summoning (a figure index, or -1) with its age in ticks; seat is the one told and last
// the figure it last linked (-1 for none).
package com.primeapi.mod.casino.net;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

public record SkyState(int seq, int seat, int last, int[] figures, float[] places, long linked, UUID[] sitters,
        int[] summoning, int[] age) {
    public boolean isLinked(int figure) {
        return (linked >> figure & 1) != 0;
    }

    public boolean taken(int seat) {
        return sitters[seat] != null;
    }

    /** The figure the told seat is summoning, or -1. */
    public int ownSummoning() {
        return seat >= 0 && seat < summoning.length ? summoning[seat] : -1;
    }

    public static SkyState read(FriendlyByteBuf in) {
        return new SkyState(in.readVarInt(), in.readInt(), in.readInt(), Wire.ints(in), Wire.floats(in), in.readLong(),
                Wire.players(in), Wire.ints(in), Wire.ints(in));
    }

    public void write(FriendlyByteBuf out) {
        out.writeVarInt(seq);
        out.writeInt(seat);
        out.writeInt(last);
        Wire.ints(out, figures);
        Wire.floats(out, places);
        out.writeLong(linked);
        Wire.players(out, sitters);
        Wire.ints(out, summoning);
        Wire.ints(out, age);
    }
}
