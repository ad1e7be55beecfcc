/*
 * Picks the reel art and picture count for a three-reel game and maps a reel stop to its symbol.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.PrimeWheel;
import com.primeapi.mod.casino.game.TripleCrown;

import net.minecraft.resources.ResourceLocation;

/** Reel art and picture count for a three-reel slot game. */
record ReelSet(String game, ResourceLocation art, int pictures) {

    static final int REELS = 3;
    static final int STOPS = 36;

    static ReelSet of(String game) {
        return game.equals("prime_wheel")
                ? new ReelSet(game, Draw.game("reel_prime_wheel"), 8)
                : new ReelSet(game, Draw.game("reel_triple_crown"), 7);
    }

    boolean wheel() {
        return game.equals("prime_wheel");
    }

    int symbol(int reel, long stop) {
        // floorMod keeps any stop, negative or large, within 0 to 35; for example, -1 gives 35 and
        // 37 gives 1.
        int at = (int) Math.floorMod(stop, (long) STOPS);
        return wheel() ? PrimeWheel.symbol(reel, at) : TripleCrown.symbol(at);
    }
}
