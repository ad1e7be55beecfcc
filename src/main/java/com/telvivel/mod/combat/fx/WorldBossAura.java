package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The world boss's aura, one per boss entity: threads of its type rising from the body (light
 * pass), a pool at its feet with spill lobes running out of it (first fog pass) and a haze of the
 * type's fog over it (second fog pass). Palette, motion and counts come from
 * {@link WorldBossAuraTypes}; the stage scales them. Global attacks dim the aura while they
 * charge and flare it when they fire.
 */
public final class WorldBossAura {

    /** An aura not refreshed by the server for this many ticks fades out and is dropped. */
    private static final int STALE_TICKS = 60;
    /**
     * Length of both the fade-in after birth and the fade-out before drop. The fade-out fills the
     * last 20 of the 60 stale ticks, so a silent aura reaches zero on the tick it is removed.
     */
    private static final int FADE_TICKS = 20;
    /** Threads of a type that sets none. */
    private static final int BASE_THREADS = 12;
    /**
     * The flare boost falls linearly from 1 to 0 over this many ticks.
     */
    private static final int FLARE_TICKS = 12;

    /**
     * Fixed at build time except seenAt. A change of type, stage or suffix replaces the whole
     * record rather than editing it.
     */
    private static final class Aura {
        final int entityId;
        final String type;
        final String suffix;
        final int stage;
        final WorldBossAuraTypes.AuraType p;
        final int threads;
        final long seed;
        final WorldBossAuraTypes.Lobe[] lobes;
        final float born;
        float seenAt;

        Aura(int entityId, String type, String suffix, int stage, WorldBossAuraTypes.AuraType p, float now) {
            this.entityId = entityId;
            this.type = type;
            this.suffix = suffix;
            this.stage = stage;
            this.p = p;
            // The seed mixes the entity id with the type. Rebuilds for the same boss and type keep
            // the same threads and lobes, while two bosses, or one boss under two types, differ.
            this.seed = entityId * 0x9E3779B97F4A7C15L ^ type.hashCode();
            // A type with zero or negative threads takes BASE_THREADS before the stage scales it.
            this.threads = WorldBossAuraTypes.stageThreads(p, p.threads() > 0 ? p.threads() : BASE_THREADS, stage, type);
            // The lobes come from a Random on the seed, so a rebuild lays them out the same way.
            this.lobes = WorldBossAuraTypes.placeLobes(new Random(seed), p, stage, new double[0]);
            this.born = now;
            this.seenAt = now;
        }
    }

    private static final Map<Integer, Aura> AURAS = new HashMap<>();
    /** Global attack multipliers: thread alpha and thread size, 1 when no attack runs. */
    private static float attackAlpha = 1.0F;
    private static float attackSize = 1.0F;
    /**
     * Negative infinity makes flareBoost see an infinite age, so there is no boost until the first
     * flare.
     */
    private static float flareAt = Float.NEGATIVE_INFINITY;

    private WorldBossAura() {
    }

    /**
     * Starts or refreshes the aura of a boss. An unknown type falls back to the normal palette;
     * the stage is kept within the stage ladder. A change of type or stage rebuilds the aura.
     */
    public static void accept(int entityId, int stage, String type, String suffix) {
        float now = FxClock.ticks();
        // A null or empty type means the normal palette. ROOT lowercasing keeps the lookup
        // independent of the user's locale.
        String key = type == null || type.isEmpty() ? "normal" : type.toLowerCase(Locale.ROOT);
        WorldBossAuraTypes.AuraType p = WorldBossAuraTypes.TYPES.get(key);
        // The "normal" entry must exist, or p stays null here.
        if (p == null) {
            key = "normal";
            p = WorldBossAuraTypes.TYPES.get(key);
        }
        // Clamps the stage to the ladder. With 4 stages, 9 becomes 3 and -1 becomes 0.
        int s = Math.max(0, Math.min(WorldBossAuraTypes.STAGES.length - 1, stage));
        Aura old = AURAS.get(entityId);
        // Only an exact match of type, stage and suffix counts as a refresh. The suffix may be
        // null, hence Objects.equals.
        if (old != null && old.type.equals(key) && old.stage == s && java.util.Objects.equals(old.suffix, suffix)) {
            // A refresh leaves born alone, so a running aura does not fade in again.
            old.seenAt = now;
            return;
        }
        // A rebuilt aura gets a new born and fades in from zero.
        AURAS.put(entityId, new Aura(entityId, key, suffix, s, p, now));
    }

    /** The hooks of a running global attack: thread alpha and size multipliers. */
    public static void globalAttack(float alpha, float size) {
        // These hold until tick eases them back, so a running attack must keep calling this to
        // hold its values.
        attackAlpha = alpha;
        attackSize = size;
    }

    /** The attack fired: every aura flares for a moment. */
    public static void flare() {
        // One shared stamp: every aura flares together.
        flareAt = FxClock.ticks();
    }

    public static void tick() {
        float now = FxClock.ticks();
        Minecraft mc = Minecraft.getInstance();
        // Drops auras silent for more than 60 ticks, those whose entity is gone, and all of them
        // when no level is loaded.
        AURAS.values().removeIf(a -> now - a.seenAt > STALE_TICKS
                || mc.level == null || mc.level.getEntity(a.entityId) == null);
        // Once an attack has let go of the hooks for a while they ease back to rest.
        attackAlpha += (1.0F - attackAlpha) * 0.05F;
        // Each tick closes 5% of the gap to 1. From 0.4 the gap shrinks to a tenth after about 45
        // ticks.
        attackSize += (1.0F - attackSize) * 0.05F;
    }

    /**
     * Drops every aura and puts the attack hooks and flare back at rest.
     */
    public static void clearAll() {
        AURAS.clear();
        attackAlpha = 1.0F;
        attackSize = 1.0F;
        flareAt = Float.NEGATIVE_INFINITY;
    }

    /** How present an aura is: fading in after birth and out once refreshes stop. */
    private static float presence(Aura a, float now) {
        // Ten ticks after birth this is 0.5.
        float in = Math.min(1.0F, (now - a.born) / FADE_TICKS);
        // The fade-out starts 40 ticks after the last refresh. At 50 ticks it is 0.5, and at 60 it
        // is 0.
        float out = 1.0F - Math.max(0.0F, Math.min(1.0F, (now - a.seenAt - (STALE_TICKS - FADE_TICKS)) / FADE_TICKS));
        return Math.max(0.0F, in * out);
    }

    private static float flareBoost(float now) {
        float t = now - flareAt;
        // A flare stamped later than now gives no boost. Three ticks after the stamp the boost is
        // 0.75.
        return t < 0 || t > FLARE_TICKS ? 0.0F : 1.0F - t / FLARE_TICKS;
    }

    /** The threads: each rises from a root on the body's rim over its life, swaying and fading. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || AURAS.isEmpty()) return;
        float now = FxClock.ticks() + partialTick;
        float flare = flareBoost(now);
        for (Aura a : AURAS.values()) {
            Entity e = mc.level.getEntity(a.entityId);
            if (e == null) continue;
            float k = presence(a, now);
            if (k <= 0.0F) continue;
            Vec3 at = e.getPosition(partialTick);
            // At least 0.6, so slim bodies still get a ring of roots.
            double rim = Math.max(0.6, e.getBbWidth() * 0.5);
            double height = e.getBbHeight();
            // Per-stage row: [1] scales climb, [2] thread alpha, [3] pool and lobe spread.
            double[] stage = WorldBossAuraTypes.STAGES[a.stage];
            int nodes = WorldBossAuraTypes.threadNodes(a.p, false);
            for (int i = 0; i < a.threads; i++) {
                // The first MAJORS threads are majors, with their own node count and wider
                // ribbons.
                boolean major = i < WorldBossAuraTypes.MAJORS;
                int n = major ? WorldBossAuraTypes.threadNodes(a.p, true) : nodes;
                double life = a.p.lifeLo() + (a.p.lifeHi() - a.p.lifeLo()) * WorldBossAuraTypes.hsh(a.seed, i, 1);
                // Phase runs 0 to 1 once per life. The per-thread offset keeps threads from rising
                // in step.
                double phase = (now / life + WorldBossAuraTypes.hsh(a.seed, i, 2)) % 1.0;
                // Golden-angle steps spread the roots evenly around the rim for any thread count.
                double theta = 2.399963 * i + WorldBossAuraTypes.hsh(a.seed, i, 3);
                // Reach grows from 60% to 100% of the climb over each life.
                double reach = height * 0.5 + a.p.climb() * stage[1] * (0.6 + 0.4 * phase) * attackSize;
                Vec3[] pts = new Vec3[n];
                for (int j = 0; j < n; j++) {
                    // Runs from 0 at the root to 1 at the tip. threadNodes must give at least 2,
                    // or this divides zero by zero.
                    double u = (double) j / (n - 1);
                    // Sway and wobble scale with u, so the root stays pinned to the rim.
                    double sway = a.p.sway() * Math.sin(now * 0.05 + theta * 3 + u * 4) * u;
                    double wobble = a.p.wobble() * Math.sin(now * a.p.wobbleRate() * 6.28 + u * 9) * u;
                    // The radius narrows to 65% of the rim at the tip.
                    double r = rim * (1.0 - 0.35 * u) + sway + wobble;
                    pts[j] = new Vec3(at.x + Math.cos(theta) * r, at.y + height * 0.2 + reach * u, at.z + Math.sin(theta) * r);
                }
                // A thread fades in at the start of its life and out at the end.
                float life01 = (float) Math.sin(Math.PI * phase);
                // A fresh flare at most doubles alpha. The result is capped at 1 in the ribbon
                // call.
                float alpha = (float) (a.p.alpha() * stage[2]) * life01 * k * attackAlpha * (1.0F + flare);
                float w = (float) (major ? WorldBossAuraTypes.MAJOR_NODES : 1.0) * attackSize;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) a.p.w0() * w, (float) a.p.w1() * w,
                        a.p.core(), a.p.tip(), Math.min(1.0F, alpha), 0.0F);
            }
            // The ring grows from the rim to 4× the rim as the flare decays; at flare 0.5 it is
            // 2.5× the rim.
            if (flare > 0.0F) {
                FxGeometry.ring(buffer, cam, at.x, at.y + 0.1, at.z, (float) (rim * (1.0 + 3.0 * (1.0F - flare))),
                        0.6F, a.p.accent(), flare * k, 36);
            }
        }
    }

    /** The pool at the boss's feet and the spill lobes running out of it. */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || AURAS.isEmpty()) return;
        float now = FxClock.ticks() + partialTick;
        for (Aura a : AURAS.values()) {
            Entity e = mc.level.getEntity(a.entityId);
            if (e == null) continue;
            float k = presence(a, now);
            if (k <= 0.0F) continue;
            Vec3 at = e.getPosition(partialTick);
            double rim = Math.max(0.6, e.getBbWidth() * 0.5);
            double spread = WorldBossAuraTypes.STAGES[a.stage][3];
            FxGeometry.disc(buffer, cam, at.add(0, 0.05, 0), new Vec3(0, 1, 0), (float) (rim * 1.6 * spread),
                    WorldBossAuraTypes.PUDDLE_SECTORS * 2, a.p.pool(), a.p.seep(), 0.55F * k, 0.0F);
            for (WorldBossAuraTypes.Lobe lobe : a.lobes) {
                double t = now - lobe.born();
                // A lobe born in the future stays hidden until its start.
                if (t < 0) continue;
                // Each lobe cycles once per period, drifting from 1.2 rims outward by wav rims and
                // fading in and out with sin(πu).
                double u = (t % lobe.period()) / lobe.period();
                double theta = lobe.theta() + lobe.bend() * Math.sin(lobe.phase() + u * 6.28);
                double dist = rim * (1.2 + lobe.wav() * u) * spread;
                float alpha = (float) (0.45 * Math.sin(Math.PI * u) * (0.6 + 0.4 * lobe.pulse())) * k;
                FxGeometry.puff(buffer, cam, camLeft, camUp, at.x + Math.cos(theta) * dist, at.y + 0.2,
                        at.z + Math.sin(theta) * dist, (float) (0.9 * lobe.width() * spread), a.p.fall(), a.p.seep(), alpha, 8);
            }
        }
    }

    /** The haze of the type's fog hanging over the boss. */
    public static void renderFogAfter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || AURAS.isEmpty()) return;
        float now = FxClock.ticks() + partialTick;
        for (Aura a : AURAS.values()) {
            Entity e = mc.level.getEntity(a.entityId);
            // A type with no fog colour gets no haze.
            if (e == null || a.p.fog() == 0) continue;
            float k = presence(a, now);
            if (k <= 0.0F) continue;
            Vec3 at = e.getPosition(partialTick);
            double height = e.getBbHeight();
            for (int i = 0; i < 6; i++) {
                // Six puffs 60° apart turn 0.01 rad per tick and are stacked from 0.3 to 0.8 of
                // the height.
                double theta = i * 1.0471976 + now * 0.01;
                double r = Math.max(0.6, e.getBbWidth() * 0.5) * 1.4;
                FxGeometry.puff(buffer, cam, camLeft, camUp, at.x + Math.cos(theta) * r, at.y + height * (0.3 + 0.1 * i),
                        at.z + Math.sin(theta) * r, (float) (1.2 + 0.2 * a.stage), a.p.fog(), a.p.fog(),
                        (float) (a.p.underA() * 0.5) * k, 8);
            }
        }
    }
}
