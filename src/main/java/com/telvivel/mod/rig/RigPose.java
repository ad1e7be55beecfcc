package com.telvivel.mod.rig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Recorded limb positions per entity, plus a short history per limb, and the set
 * of entities whose bones something currently wants ({@link #want(int)}).
 *
 * <p>Writes and reads share one monitor, so a reader never sees a half-written
 * update.</p>
 */
public final class RigPose {

    /** How long a recorded position counts as current. */
    private static final long FRESH_MS = 1500;

    /** How long an entity stays wanted without being asked again. */
    private static final long WANT_MS = 2000;

    /** Links kept per limb. */
    private static final int TRAIL_CAP = 24;

    /** Size above which stale wanted entries are swept on the next request. */
    private static final int WANT_CAP = 256;

    /** One limb at one instant. */
    private record Stamp(Vec3 at, long millis) {}

    /**
     * Newest stamp per entity and limb; EnumMap keeps one entry per role.
     */
    private static final Map<Integer, Map<PokemonRig.Role, Stamp>> POSES = new HashMap<>();
    /**
     * Histories are kept apart from POSES so a skipped duplicate never changes the newest pose
     * time.
     */
    private static final Map<Integer, Map<PokemonRig.Role, ArrayDeque<Stamp>>> TRAILS = new HashMap<>();
    /**
     * Values are Util.getMillis times and must only be compared with that clock, not with
     * System.currentTimeMillis.
     */
    private static final Map<Integer, Long> WANTED = new HashMap<>();

    private RigPose() {}

    /**
     * Marks {@code entityId} as wanted. Re-asking refreshes the interest.
     */
    public static synchronized void want(int entityId) {
        final long now = Util.getMillis();
        // The sweep only runs when the map has grown past 256 entries, so small maps keep stale
        // entries until prune.
        if (WANTED.size() > WANT_CAP) {
            WANTED.entrySet().removeIf(e -> now - e.getValue() > WANT_MS);
        }
        // Putting again replaces the old time, which is how a repeat request refreshes interest.
        WANTED.put(entityId, now);
    }

    /** Whether something is still asking for this entity. */
    static synchronized boolean wanted(int entityId) {
        final Long at = WANTED.get(entityId);
        return at != null && Util.getMillis() - at <= WANT_MS;
    }

    /** Record this frame's position of a limb and append it to the limb's history. */
    static synchronized void record(int entityId, PokemonRig.Role role, Vec3 at) {
        // Wall-clock time, matching the reads in part, trail and prune.
        final long now = System.currentTimeMillis();
        POSES.computeIfAbsent(entityId, k -> new EnumMap<>(PokemonRig.Role.class)).put(role, new Stamp(at, now));

        final var limbs = TRAILS.computeIfAbsent(entityId, k -> new EnumMap<>(PokemonRig.Role.class));
        final ArrayDeque<Stamp> trail = limbs.computeIfAbsent(role, k -> new ArrayDeque<>(TRAIL_CAP));
        // Skip a repeat of the same position within the same millisecond.
        final Stamp last = trail.peekFirst();
        // Both conditions must hold: a new position in the same millisecond, or the same position
        // a millisecond later, is still added.
        if (last != null && last.millis() == now && last.at().distanceToSqr(at) < 1.0e-6) {
            return;
        }
        trail.addFirst(new Stamp(at, now));
        while (trail.size() > TRAIL_CAP) trail.removeLast();
    }

    /** The newest frame's position of a limb, or {@code null} if it is stale or missing. */
    public static synchronized Vec3 part(int entityId, PokemonRig.Role role) {
        // Any read keeps the entity wanted for another 2000 ms, even when it returns null.
        want(entityId);
        final Map<PokemonRig.Role, Stamp> m = POSES.get(entityId);
        if (m == null) return null;
        final Stamp s = m.get(role);
        // A stamp exactly 1500 ms old still counts as fresh.
        return s != null && System.currentTimeMillis() - s.millis() <= FRESH_MS ? s.at() : null;
    }

    /**
     * The limb's recent history, newest first, no older than {@code maxAgeMs}.
     */
    public static synchronized List<Vec3> trail(int entityId, PokemonRig.Role role, long maxAgeMs) {
        want(entityId);
        final Map<PokemonRig.Role, ArrayDeque<Stamp>> m = TRAILS.get(entityId);
        if (m == null) return List.of();
        final ArrayDeque<Stamp> trail = m.get(role);
        if (trail == null || trail.isEmpty()) return List.of();
        final long now = System.currentTimeMillis();
        final List<Vec3> out = new ArrayList<>(trail.size());
        for (Stamp s : trail) {
            // Stopping at the first stale stamp works because the history is ordered newest first.
            if (now - s.millis() > maxAgeMs) break;
            out.add(s.at());
        }
        return out;
    }

    /** Discards positions and trails older than 6000ms and interest that stopped being asked. */
    static synchronized void prune() {
        final long now = System.currentTimeMillis();
        POSES.entrySet().removeIf(e -> {
            e.getValue().entrySet().removeIf(s -> now - s.getValue().millis() > 6000);
            return e.getValue().isEmpty();
        });
        TRAILS.entrySet().removeIf(e -> {
            // The age check uses the newest stamp, so a trail is kept whole while its front is
            // recent, even if older links have aged out.
            e.getValue().entrySet().removeIf(t -> t.getValue().isEmpty() || now - t.getValue().peekFirst().millis() > 6000);
            return e.getValue().isEmpty();
        });
        final long mono = Util.getMillis();
        WANTED.entrySet().removeIf(e -> mono - e.getValue() > WANT_MS);
    }
}
