// Stand-in for PrimeAPI's DJ booth state: what is playing (a track from the library with its id
// and hash, and the next; or a live radio stream by its address), since what game tick, and the
// queue and skip votes.
package com.primeapi.mod.casino.net;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

public record DjState(boolean on, boolean playing, boolean live, String id, String sha1, String title, String credit,
        int seconds, long started, String nextId, String nextSha1, String radio, List<String> queue, int votes,
        int needed) {
    /** A booth with nothing to play. */
    public static final DjState QUIET = new DjState(false, false, false, "", "", "", "", 0, 0L, "", "", "", List.of(), 0, 0);

    public static DjState read(FriendlyByteBuf in) {
        return new DjState(in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readUtf(), in.readUtf(), in.readUtf(),
                in.readUtf(), in.readVarInt(), in.readLong(), in.readUtf(), in.readUtf(), in.readUtf(),
                Wire.list(in, FriendlyByteBuf::readUtf), in.readVarInt(), in.readVarInt());
    }

    public void write(FriendlyByteBuf out) {
        out.writeBoolean(on);
        out.writeBoolean(playing);
        out.writeBoolean(live);
        out.writeUtf(id);
        out.writeUtf(sha1);
        out.writeUtf(title);
        out.writeUtf(credit);
        out.writeVarInt(seconds);
        out.writeLong(started);
        out.writeUtf(nextId);
        out.writeUtf(nextSha1);
        out.writeUtf(radio);
        Wire.list(out, queue, FriendlyByteBuf::writeUtf);
        out.writeVarInt(votes);
        out.writeVarInt(needed);
    }
}
