package com.telvivel.mod.combat.fx;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side set of entity IDs marked with the anomaly aura: a thread-safe set that can be
 * updated and read from different threads.
 */
public final class AnomalyAuraClient {

    /**
     * The concurrent key set lets set, contains and clear run from different threads without extra
     * locking.
     */
    private static final Set<Integer> ANOMALY_IDS = ConcurrentHashMap.newKeySet();

    private AnomalyAuraClient() {}

    /** Marks an entity as affected or no longer affected. */
    public static void set(int entityId, boolean active) {
        // Adding an id that is already present or removing one that is absent changes nothing.
        if (active) ANOMALY_IDS.add(entityId);
        else ANOMALY_IDS.remove(entityId);
    }

    /** Cheap lookup (concurrent set). */
    public static boolean contains(int entityId) {
        return ANOMALY_IDS.contains(entityId);
    }

    /** Forgets every marked entity. */
    public static void clear() { ANOMALY_IDS.clear(); }
}
