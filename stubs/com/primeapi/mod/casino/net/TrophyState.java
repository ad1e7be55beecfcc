// Stand-in for PrimeAPI's trophy wall: each game's best, what it counts, and who holds it.
package com.primeapi.mod.casino.net;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

public record TrophyState(List<Board> boards) {
    public record Board(String game, String counted, String name, int best) {}

    public static TrophyState read(FriendlyByteBuf in) {
        return new TrophyState(Wire.list(in, b -> new Board(b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt())));
    }

    public void write(FriendlyByteBuf out) {
        Wire.list(out, boards, (b, x) -> {
            b.writeUtf(x.game());
            b.writeUtf(x.counted());
            b.writeUtf(x.name());
            b.writeVarInt(x.best());
        });
    }
}
