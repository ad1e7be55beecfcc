package com.telvivel.mod.combat.boss.geo;

import java.util.Set;

/** Sovereign types that render through GeckoLib. Currently none. */
public final class SovereignGeoForms {

    /**
     * Empty, so has always returns false.
     */
    private static final Set<String> GEO_TYPES = Set.of();

    private SovereignGeoForms() {
    }

    /** Whether this type renders through GeckoLib. */
    public static boolean has(String typeId) {
        // Null ids are rejected before the lookup.
        return typeId != null && GEO_TYPES.contains(typeId);
    }
}
