package com.telvivel.mod.movefx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Misses that may arrive before the cast they belong to. A miss is applied at once to any live playback of
 * its cast; otherwise it is held until a playback claims it or its grace runs out. The table is cleared with
 * the world.
 */
public final class MoveMisses {

    /** How long a held miss may wait for its cast, in game ticks. */
    private static final int GRACE_TICKS = 200;
    /// Cap on held misses; when full, the oldest is dropped.
    private static final int MAX_PENDING = 16;

    private record Pending(int attackerId, int targetId, double x, double y, double z, String fx,
            boolean dodged, long expiresAt) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    private MoveMisses() {}

    /** A miss. Applied now if its cast already streamed; recorded for the cast to find otherwise. */
    public static void accept(int attackerId, int targetId, double x, double y, double z, String fx, int dodge) {
        // Any nonzero dodge value counts as dodged.
        boolean dodged = dodge != 0;
        if (fx == null || fx.isEmpty()) {
            /// A miss without an effect has nothing to wait for; only a dodge is shown.
            if (dodged) DodgeDustFx.spawn(targetId);
            return;
        }
        /// Apply to every live playback of this cast that is aimed at the target.
        List<PrimeFxPlayback> live = PrimeFxPlayback.findAll(attackerId, targetId, x, y, z, fx);
        if (!live.isEmpty()) {
            for (PrimeFxPlayback p : live) {
                // Playbacks of the cast not aimed at this target are left untouched.
                if (p.aimedAt(targetId)) p.markMissed(dodged);
            }
            return;
        }
        long now = gameTime();
        // Expired entries are purged before the cap check so they do not force out a still-valid
        // miss.
        PENDING.removeIf(p -> p.expiresAt() < now);
        // Entries are appended in arrival order, so index 0 is the oldest held miss.
        if (PENDING.size() >= MAX_PENDING) PENDING.remove(0);
        PENDING.add(new Pending(attackerId, targetId, x, y, z, fx, dodged, now + GRACE_TICKS));
    }

    /** A playback was admitted: apply the first held miss that belongs to its cast, dropping expired ones. */
    static void claim(PrimeFxPlayback playback) {
        long now = gameTime();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // A miss is held while now is at most expiresAt, i.e. through tick now + 200 when
            // received.
            if (p.expiresAt() < now) { it.remove(); continue; }
            if (playback.castBy(p.attackerId(), p.targetId(), p.x(), p.y(), p.z(), p.fx())) {
                it.remove();
                // The miss is consumed even when this playback is not aimed at its target; only
                // the first matching held miss is used.
                if (playback.aimedAt(p.targetId())) playback.markMissed(p.dodged());
                return;
            }
        }
    }

    static void clear() { PENDING.clear(); }

    private static long gameTime() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level the clock reads 0, so misses held then get expiresAt 200 and are judged
        // against that.
        return level == null ? 0 : level.getGameTime();
    }
}
