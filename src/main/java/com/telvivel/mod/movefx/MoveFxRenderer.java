package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One owner for all move-FX lifetime and rendering. Effects not tied to a battle are pooled to
 * {@link #MAX_LIVE} so a stray burst of casts cannot grow unbounded.
 */
public final class MoveFxRenderer {

    /** The cap on live effects that are not tied to a battle. */
    private static final int MAX_LIVE = 12;

    /**
     * Insertion order is age order: the first matching entry is the oldest, which pool eviction in
     * oldest relies on.
     */
    private static final List<Live> LIVE = new ArrayList<>();

    /** A live effect, the cast it came from, whether it is the player's own, and the battle it belongs to. */
    private static final class Live {
        final MoveFx fx;
        final Object cast;
        boolean own;
        Object battle;

        Live(MoveFx fx, Object cast, boolean own, Object battle) {
            this.fx = fx;
            this.cast = cast;
            this.own = own;
            this.battle = battle;
        }
    }

    private MoveFxRenderer() {}

    public static void add(MoveFx fx) {
        add(fx, null, false, null);
    }

    /** Admit with the battle it was judged by; only effects without a battle count against the pool. */
    static void add(MoveFx fx, Object cast, boolean own, Object battle) {
        // Battle-tied effects are never counted or evicted here; they leave only by expiry,
        // replaceBattle or clearAll.
        if (battle == null) {
            int pooled = 0;
            for (Live l : LIVE) {
                if (l.battle == null) pooled++;
            }
            if (pooled >= MAX_LIVE) {
                /// Pool full. Shed the oldest bystander effect; only if there is none and this is an
                /// owner's effect does it displace the oldest owner effect. Otherwise the arrival is dropped.
                Live victim = oldest(false);
                // A bystander arrival never evicts an owner effect, so the player's own effects
                // survive a flood of others' casts.
                if (victim == null && own) victim = oldest(true);
                if (victim == null) return;
                LIVE.remove(victim);
            }
        }
        LIVE.add(new Live(fx, cast, own, battle));
    }

    /** Drop the bystander effects that belong to the given battle. */
    static void replaceBattle(Object battle) {
        // Owner effects survive a battle replacement even if they still carry that battle.
        if (battle != null) LIVE.removeIf(l -> !l.own && battle.equals(l.battle));
    }

    /** Mark every effect of this cast as the player's own and take it out of its battle. */
    static void markOwn(Object cast) {
        if (cast == null) return;
        for (Live l : LIVE) {
            // Matched by identity, not equals, so only effects admitted with this exact cast
            // object are claimed.
            if (l.cast == cast) {
                l.own = true;
                // Clearing the battle moves the effect into the pool, so it now counts against
                // MAX_LIVE and can be evicted; marking can briefly leave more than MAX_LIVE
                // pooled.
                l.battle = null;
            }
        }
    }

    /** The oldest pooled effect with the given ownership, or null. */
    private static Live oldest(boolean own) {
        for (Live l : LIVE) {
            if (l.battle == null && l.own == own) return l;
        }
        return null;
    }

    public static void tick() {
        /// Advance each effect with the bystander flag set for effects that are not the player's own.
        LIVE.removeIf(l -> {
            // The flag is set only around this one tick call and reset in finally, so a throwing
            // tick cannot leave later effects or other callers flagged.
            RigGestures.bystander(!l.own);
            try {
                return !l.fx.tick();
            } finally {
                RigGestures.bystander(false);
            }
        });
        // Runs after effects are removed, so sounds owned by an effect that just ended see it as
        // no longer live.
        MoveSounds.tick();
    }

    /** Whether the effect, or a delayed effect wrapping it, is still live. */
    public static boolean isLive(MoveFx fx) {
        for (Live l : LIVE) {
            // A delayed wrapper counts as its inner effect, so sounds owned by the inner effect
            // keep playing while it waits.
            if (l.fx == fx || (l.fx instanceof DelayedMoveFx d && d.inner() == fx)) return true;
        }
        return false;
    }

    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Live live : LIVE) {
            live.fx.render(buffer, cam, camLeft, camUp, partialTick);
        }
    }

    /** Render the fog pass of every live effect. */
    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Live live : LIVE) {
            live.fx.renderFog(fog, cam, camLeft, camUp, partialTick);
        }
    }

    /** The height an entity is drawn at. */
    public static float drawnHeight(Entity e) { return AbstractMoveFx.drawnHeight(e); }

    /** The width an entity is drawn at. */
    public static float drawnWidth(Entity e) { return AbstractMoveFx.drawnWidth(e); }

    /** Drop every live effect, sustained sound, playback and pending miss. */
    public static void clearAll() {
        LIVE.clear();
        MoveSounds.clear();
        PrimeFxPlayback.clearAll();
        MoveMisses.clear();
    }
}
