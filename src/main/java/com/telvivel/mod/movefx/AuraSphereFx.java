/*
 * Drives a charged-orb move effect on a tick timeline keyed on the inherited age counter. onTick
 * advances the game-side state (orb position, radius, trail, one-shot flags and glow) and spawns
 * particles and sounds. renderCore reads that same state each frame to draw geometry. Ticks up to
 * GATHER_TICKS grow the orb at the caster's palms, the next FLIGHT_TICKS move it in a straight
 * line to impactPoint, and the first tick with full flight progress fires a one-time burst. After
 * the burst, only the decaying glow keeps the impact visuals alive.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aura Sphere — two hands cup and charge a large sky-blue spirit orb, then it is hurled.
 * Phases:
 *  GATHER  the source's hands spiral power into a growing, pulsing azure sphere.
 *  FLIGHT  the sphere streaks to the target with a comet trail.
 *  BURST   the sphere bursts into blinding white at the target, with a knockdown and a shockwave.
 */
final class AuraSphereFx extends AbstractMoveFx {
    private static final int CORE = 0xFFFFFFFF;
    private static final int GLOW = 0xFFBFE9FF; // pale sky highlight
    private static final int AURA = 0xFF4FB8FF; // sky-blue aura
    private static final int BLUE = 0xFF1E6FFF; // azure halo
    private static final int DEEP = 0xFF0E3A99; // deep blue shell
    private static final int HAZE = 0xFF1F4F8F; // dusky blue smoke

    /**
     * With these values the gather covers ages up to 16, flight progress reaches 1 at age 26, and
     * that tick becomes the burst.
     */
    private static final int GATHER_TICKS = 16;
    private static final int FLIGHT_TICKS = 10;
    private static final float FULL_RADIUS = 0.8f;
    /**
     * Number of energy lances fanned evenly around the aim at impact, 36 degrees apart.
     */
    private static final int CORONA = 10;

    /**
     * Recent orb positions with the newest at the front, capped at eight entries during flight;
     * renderCore walks it to draw the tapering comet tail.
     */
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private Vec3 orb;
    private Vec3 launch;
    private float radius;
    /**
     * thrown and burst latch one-shot transitions so the launch and impact code each run once.
     */
    private boolean thrown, burst;
    /**
     * Set to 1 on the burst tick and multiplied down each tick afterwards; renderCore scales all
     * impact visuals by it.
     */
    private float glow;

    AuraSphereFx(Vec3 source, Entity targetEntity, Vec3 targetPos, float scale, int durationTicks) {
        super(source, targetEntity, targetPos, scale, durationTicks);
        // The orb starts at the source so renderCore has a position before the first gather tick
        // replaces it with palms().
        this.orb = source;
    }

    /** Anchor between the caster's palms, slightly in front and below eye height. */
    private Vec3 palms() {
        // Offsets 0.7 scaled blocks along dir and 0.35 scaled blocks down, then passes the point
        // through the inherited orbAnchor.
        return orbAnchor(source.add(dir.scale(0.7 * scale)).subtract(0, 0.35 * scale, 0));
    }

    /**
     * Returns -1 during gather, else linear progress clamped to 1; age 17 gives 0.1, age 21 gives
     * 0.5, and age 26 or later gives 1.
     */
    private float flight() {
        if (age <= GATHER_TICKS) return -1f;
        return Math.min(1f, (age - GATHER_TICKS) / (float) FLIGHT_TICKS);
    }

    /**
     * Quadratic ease-out that grows fast early and flattens at p = 1; p = 0.5 gives 0.75.
     */
    private static float easeOut(float p) { float q = 1f - p; return 1f - q * q; }

    @Override
    protected void onTick() {
        if (age <= GATHER_TICKS) cupSelf(0.9f); // both palms cradle the charging orb
        // At age 16 this and cupSelf both run, in that order, on the last gather tick.
        if (age == GATHER_TICKS + 0) thrustSelf(0f); // release palms forward on the throw
        if (age == 1) {
            sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 1.2f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.5f);
        }

        if (age <= GATHER_TICKS) {
            // GATHER: convergence into the growing sphere between the palms.
            float p = age / (float) GATHER_TICKS;
            orb = palms();
            // Radius runs from 0.12 to 0.8 times scale; at p = 0.5 it is 0.12 + 0.68 × 0.75 = 0.63
            // times scale.
            radius = (0.12f + 0.68f * easeOut(p)) * scale;
            for (int i = 0; i < 5; i++) { // azure motes converging toward the orb
                // Spawn distance shrinks from 2.5 to 0.9 scaled blocks as charging progresses, and
                // each mote is aimed back at the orb at 0.2 per tick.
                Vec3 out = jitter(1.0).normalize().scale((2.5 - p * 1.6) * scale);
                Vec3 pt = orb.add(out);
                mote(pt, orb.subtract(pt).normalize().scale(0.2), 10, 0.05f * scale,
                        rnd.nextBoolean() ? GLOW : AURA, BLUE, 0f, 0.97f);
            }
            for (int i = 0; i < 3; i++) { // motes swirling along the sphere surface
                Vec3 n = jitter(1.0).normalize();
                Vec3 tangent = n.cross(new Vec3(0, 1, 0));
                // When the random normal is nearly vertical, its cross product with up collapses
                // toward zero, so a fixed horizontal tangent avoids normalizing a near-zero
                // vector.
                if (tangent.lengthSqr() < 1e-6) tangent = new Vec3(1, 0, 0);
                mote(orb.add(n.scale(radius)), tangent.normalize().scale(0.12), 6, 0.05f * scale,
                        CORE, GLOW, 0f, 0.9f);
            }
            // A bell every third tick whose pitch rises from 0.8 to 2.0 with charge.
            if (age % 3 == 0) sound(orb, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 0.8f + p * 1.2f);
            if (age == GATHER_TICKS - 4) sound(orb, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.5f);
            return;
        }

        // The launch point is captured once, on the first tick after gather, so the flight
        // interpolates from a fixed start even if the caster moves.
        if (!thrown) { thrown = true; launch = palms(); sound(source, SoundEvents.BREEZE_SHOOT, 1.0f, 0.9f);
            sound(source, SoundEvents.SHULKER_SHOOT, 0.6f, 1.2f);
            sound(source, SoundEvents.WIND_CHARGE_BURST.value(), 0.5f, 1.6f); }

        float fp = flight();
        if (fp < 1f) {
            // FLIGHT: the orb streaks from the palms to the target, leaving an aura trail.
            orb = launch.add(impactPoint.subtract(launch).scale(fp));
            trail.addFirst(orb);
            while (trail.size() > 8) trail.removeLast();
            for (int i = 0; i < 6; i++) { // comet tail
                Vec3 n = jitter(1.0).normalize();
                mote(orb.add(n.scale(radius * 0.9)), dir.scale(-0.08).add(n.scale(0.03)),
                        10 + rnd.nextInt(6), 0.06f * scale, rnd.nextBoolean() ? AURA : GLOW, BLUE, 0f, 0.95f);
            }
            return;
        }

        // Runs exactly once; setting orb to impactPoint leaves later reads of orb at the target.
        if (!burst) { // BURST at the target
            burst = true; glow = 1f; orb = impactPoint;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.1f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 1.2f);
            traumaNear(0.32f, 26); strikeTarget(1.1f, React.KNOCKDOWN);

            // Blinding flash, then a wide expanding shockwave of aura.
            for (int i = 0; i < 30; i++) { // sharp outward shards
                Vec3 out = jitter(1.0).normalize();
                mote(impactPoint, out.scale(0.25 + rnd.nextDouble() * 0.3), 14 + rnd.nextInt(8),
                        0.07f * scale, rnd.nextBoolean() ? GLOW : AURA, BLUE, 0.002f, 0.93f);
            }
            for (int i = 0; i < 30; i++) { // slower, larger drifting shockwave motes
                Vec3 out = jitter(1.0).normalize();
                mote(impactPoint.add(out.scale(0.3)), out.scale(0.08 + rnd.nextDouble() * 0.1)
                        .add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.13f * scale, AURA, BLUE, -0.001f, 0.96f);
            }
            for (int i = 0; i < 14; i++) {
                puff(impactPoint.add(jitter(0.5)), jitter(0.05).add(0, 0.015, 0),
                        30 + rnd.nextInt(12), 0.45f, 0.05f, HAZE, 0.3f);
            }
        }

        // Reached only on or after the burst tick, because gather and flight return early; even
        // ages add rising motes on the target.
        if (age % 2 == 0) mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.01)),
                18, 0.06f * scale, AURA, GLOW, -0.002f, 0.97f);
        // Decay also applies on the burst tick, so the first burst frame renders at 0.88; after 28
        // decay steps glow falls below 0.03 and renderCore stops drawing the impact.
        glow *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 c, Vector3f left, Vector3f up, float t) {
        // The azure sphere while charging and flying: layered shells, glow puffs and spinning arcs.
        if (!burst && !dying) {
            float r = radius;
            // bulge follows charge progress and stays at 1 during flight, brightening the inner
            // core and the star.
            float bulge = age <= GATHER_TICKS ? age / (float) GATHER_TICKS : 1f;
            // Three nested shells at 1.5, 1.05 and 0.6 times radius, each spanning angles -π/2 to
            // π/2 around the vertical axis.
            FxGeometry.sphereBand(b, c, orb, new Vec3(0, 1, 0), r * 1.5f, -1.5707964f, 1.5707964f, 4, 12,
                    BLUE, AURA, 0.18f * fade, 0.26f * fade);
            FxGeometry.sphereBand(b, c, orb, new Vec3(0, 1, 0), r * 1.05f, -1.5707964f, 1.5707964f, 4, 12,
                    AURA, GLOW, 0.30f * fade, 0.40f * fade);
            FxGeometry.sphereBand(b, c, orb, new Vec3(0, 1, 0), r * 0.6f, -1.5707964f, 1.5707964f, 3, 10,
                    CORE, CORE, (0.6f + 0.35f * bulge) * fade, (0.6f + 0.35f * bulge) * fade);
            FxGeometry.puff(b, c, left, up, orb.x, orb.y, orb.z, r * 2.6f, AURA, BLUE, 0.50f * fade, 14);
            FxGeometry.puff(b, c, left, up, orb.x, orb.y, orb.z, r * 1.6f, GLOW, AURA, 0.55f * fade, 14);
            FxGeometry.puff(b, c, left, up, orb.x, orb.y, orb.z, r * 0.9f, CORE, GLOW,
                    (0.6f + 0.35f * bulge) * fade, 12);
            FxGeometry.starBurst(b, c, left, up, orb.x, orb.y, orb.z, 0.30f * scale, 0.06f * scale, 6,
                    GLOW, CORE, 0.30f * bulge * fade, t * 0.25f);
            // Two arcs at different radii turn in opposite directions at different rates as t
            // advances.
            MoveFxDraw.camArc(b, c, left, up, orb, r * 1.35f, 0.06f * scale, CORE, 0.60f * fade, 16,
                    t * 0.30, t * 0.30 + Math.PI * 1.5);
            MoveFxDraw.camArc(b, c, left, up, orb, r * 1.15f, 0.05f * scale, GLOW, 0.50f * fade, 16,
                    -t * 0.45, -t * 0.45 + Math.PI * 1.3);
        }

        // Comet trail.
        if (!trail.isEmpty() && !burst) {
            FxGeometry.ribbon(b, c, left, up, trail.toArray(new Vec3[0]), 0.8f * scale, 0.05f * scale,
                    GLOW, BLUE, 0.28f * fade, 0f);
            Vec3 prev = null; int i = 0;
            for (Vec3 p : trail) {
                if (prev != null) {
                    // f0 and f1 fade width and alpha away from the newest point; with eight points
                    // the first segment goes from 1 to 0.875 and the last from 0.25 to 0.125.
                    float f0 = 1f - (i - 1) / (float) trail.size();
                    float f1 = 1f - i / (float) trail.size();
                    FxGeometry.cylinder(b, c, prev, p, 0.4f * scale * f0, 0.4f * scale * f1,
                            6, GLOW, BLUE, 0.24f * f0 * fade, 0.12f * f1 * fade);
                    FxGeometry.segment(b, c, left, up, prev, p, 0.5f * scale * f1, AURA, 0.35f * f1 * fade);
                }
                prev = p; i++;
            }
        }

        // Impact: layered shockwave rings, sky-blue energy lances, and core blooms.
        if (glow > 0.03f) {
            // Every impact size grows as glow falls; this band expands from 0.6 to about 2.7
            // scaled blocks before the cutoff.
            FxGeometry.sphereBand(b, c, impactPoint, new Vec3(0, 1, 0), (0.6f + (1 - glow) * 2.2f) * scale,
                    -1.5707964f, 1.5707964f, 4, 14, BLUE, GLOW, 0.22f * glow * fade, 0.34f * glow * fade);
            float[] shellSize = {1.0f, 0.8f, 0.6f, 0.4f};
            int[] shellCol = {DEEP, BLUE, AURA, GLOW};
            for (int k = 0; k < shellSize.length; k++) { // camera-facing so the shells stay round
                // Larger shellSize entries expand faster, so the deep outer ring leads and the
                // pale inner one trails; at glow 0.5 the radii are 1.9, 1.6, 1.3 and 1.0 times
                // scale.
                MoveFxDraw.camRing(b, c, left, up, impactPoint, (0.4f + (1 - glow) * 3.0f * shellSize[k]) * scale,
                        0.22f * scale, shellCol[k], 0.55f * glow * fade, 30);
            }
            float lance = (0.9f + (1 - glow) * 2.4f) * scale; // energy spears radiating out
            for (int i = 0; i < CORONA; i++) {
                // Alternating tilts of 1.2 and 1.9 radians from dir send even lances partly
                // forward and odd ones partly back, since cos 1.2 is positive and cos 1.9 is
                // negative.
                double tilt = (i % 2 == 0) ? 1.2 : 1.9;
                Vec3 n = dir.scale(Math.cos(tilt)).add(aroundAim((i * 2 * Math.PI) / CORONA).scale(Math.sin(tilt)));
                // Lances start 0.3 scaled blocks out; their base thins with glow while the tip
                // stays at 0.02.
                FxGeometry.cylinder(b, c, impactPoint.add(n.scale(0.3 * scale)),
                        impactPoint.add(n.scale(lance)), 0.22f * scale * glow, 0.02f * scale,
                        5, GLOW, BLUE, 0.55f * glow * fade, 0f);
            }
            FxGeometry.starBurst(b, c, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30f * scale * glow, 0.06f * scale, 10, GLOW, CORE, 0.30f * glow * fade, t * 0.15f);
            FxGeometry.puff(b, c, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.6f * scale * glow, CORE, GLOW, 0.55f * glow * fade, 14);
            FxGeometry.puff(b, c, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    2.6f * scale * glow, AURA, BLUE, 0.35f * glow * fade, 14);
            Vec3 g = ground();
            // A shallow band from 0 to π/7 just above the ground point, plus a flat ring slightly
            // higher, marks the shockwave on the floor; both grow from 0.8 to about 3.3 scaled
            // blocks.
            FxGeometry.sphereBand(b, c, new Vec3(g.x, g.y + 0.02, g.z), new Vec3(0, 1, 0),
                    (0.8f + (1 - glow) * 2.6f) * scale, 0f, (float) (Math.PI / 7), 2, 20,
                    GLOW, AURA, 0.30f * glow * fade, 0f);
            FxGeometry.ring(b, c, g.x, g.y + 0.04, g.z, (0.8f + (1 - glow) * 2.6f) * scale,
                    0.32f * scale, AURA, 0.45f * glow * fade, 28);
        }
    }
}
