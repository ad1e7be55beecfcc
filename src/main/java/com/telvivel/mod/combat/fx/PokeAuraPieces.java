package com.telvivel.mod.combat.fx;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

/**
 * Which pieces of a Pokémon's aura the server has switched off, per entity: a bit mask where bit
 * n set hides piece n. Entities without an entry show every piece.
 */
public final class PokeAuraPieces {

    private static final Int2IntOpenHashMap HIDDEN = new Int2IntOpenHashMap();

    private PokeAuraPieces() {
    }

    /** Stores the hidden mask of an entity; a mask of 0 shows everything and drops the entry. */
    public static void set(int entityId, int hidden) {
        // Zero is never stored, which keeps the map to entities that actually hide something.
        if (hidden == 0) {
            HIDDEN.remove(entityId);
        } else {
            HIDDEN.put(entityId, hidden);
        }
    }

    /** The hidden mask of an entity, 0 when none was sent. */
    public static int hidden(int entityId) {
        // A fastutil map returns its default value, 0, for a missing key, which means show every
        // piece.
        return HIDDEN.get(entityId);
    }

    /** Whether piece {@code piece} is drawn under the hidden mask. */
    public static boolean shows(int hidden, int piece) {
        // Java masks shift distances to 5 bits, so piece 32 tests the same bit as piece 0.
        return (hidden & (1 << piece)) == 0;
    }

    public static void clear() {
        HIDDEN.clear();
    }
}
