// Stand-in for PrimeAPI's Ferris wheel state: the chair entity of each seat (0 for none, four to a
// car) and the wheel's motion.
package com.primeapi.mod.casino.net;

import com.primeapi.mod.casino.game.Ferris;
import net.minecraft.network.FriendlyByteBuf;

public record FerrisState(int[] chairs, Ferris.Motion motion) {
    public static FerrisState read(FriendlyByteBuf in) {
        return new FerrisState(Wire.ints(in), Ferris.Motion.read(in));
    }

    public void write(FriendlyByteBuf out) {
        Wire.ints(out, chairs);
        motion.write(out);
    }
}
