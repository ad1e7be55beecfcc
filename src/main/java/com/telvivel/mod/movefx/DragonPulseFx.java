/*
 * Drives a three-phase projectile effect. For CHARGE_TICKS ticks, onTick raises charge and moves
 * core to a point ahead of and below source. For the next PULSE_TICKS ticks it advances head as a
 * 0..1 fraction along the line from core to impactPoint. On the final pulse tick it fires a
 * one-time impact, then decays strike on every later tick. renderCore draws only from the state
 * onTick leaves: charge sizes the orb at core, age and pt place the travelling spirit through
 * along, and strike sizes the expanding detonation shapes.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>DRAGON PULSE</b> -- a charged teal-violet orb launches a fanged dragon head that trails a swaying
 * spine and coil rings, then bursts at the target with twin coils, shockwave rings and a ground ring.
 */
final class DragonPulseFx extends AbstractMoveFx {

    /**
     * Colours are ARGB ints with a fully opaque top byte.
     */
    private static final int WHITE = 0xFFEAFBFF, TEAL = 0xFF3FE0D0, VIOLET = 0xFF9B5CFF,
            INDIGO = 0xFF4B2BB0, DEEP = 0xFF1B1447;

    /**
     * The impact lands at age CHARGE_TICKS + PULSE_TICKS, here 26.
     */
    private static final int CHARGE_TICKS = 10;
    private static final int PULSE_TICKS = 16;
    /**
     * Coils in the detonation helix, each phase-shifted by PI; every coil has COIL_SEGS + 1
     * points.
     */
    private static final int BREAK_COILS = 2;
    private static final int COIL_SEGS = 10;

    /**
     * Set to age/CHARGE_TICKS while charging, then multiplied by 0.8 on each pulse tick: 0.8^16 is
     * about 0.028, just under the 0.03 cutoff in renderCore, so the orb vanishes by the impact.
     */
    private float charge;
    /**
     * Pulse progress fraction; onTick shadows it with a local Vec3 of the same name, so it is read
     * there through this.head.
     */
    private float head;
    /**
     * Guards the impact block so its sounds, hit and burst happen once.
     */
    private boolean struck;
    /**
     * Set to 1 at impact, then scaled by 0.87 every tick, including the impact tick itself, so it
     * is first drawn at 0.87 and drops below 0.03 after about 26 ticks.
     */
    private float strike;
    /**
     * Start of the flight line; recomputed each charge tick, then left fixed for the pulse.
     */
    private Vec3 core;

    DragonPulseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Seeding core with source gives along a valid start before the first tick runs.
        this.core = source;
    }

    private Vec3 birth() {
        // Offsets source by 0.5 * scale along dir and 0.3 * scale downward, then passes the result
        // through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.5 * scale)).subtract(0, 0.3 * scale, 0));
    }

    private Vec3 along(double p) {
        // Linear interpolation from core to impactPoint: p = 0 gives core, 1 gives impactPoint,
        // 0.5 the midpoint; callers never pass a negative p.
        return core.add(impactPoint.subtract(core).scale(p));
    }

    @Override
    protected void onTick() {
        if (age <= CHARGE_TICKS) {
            cupSelf(0.8f);
        }
        if (age == CHARGE_TICKS) {
            thrustSelf(0f);
        }
        if (age == 1) {
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.45f, 1.6f);
        }

        if (age <= CHARGE_TICKS) {
            // For example, age 5 gives charge 0.5.
            charge = age / (float) CHARGE_TICKS;
            core = birth();
            for (int s = 0; s < 3; s++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // Spawn radius shrinks from 1.3 * scale at age 0 to 0.4 * scale at full charge,
                // and the velocity points back toward core, so motes converge on the orb.
                Vec3 out = aroundAim(a).scale((1.3 - charge * 0.9) * scale);
                mote(core.add(out), out.normalize().scale(-0.1), 8, 0.05f * scale,
                        rnd.nextBoolean() ? TEAL : VIOLET, WHITE, 0f, 0.96f);
            }
            if (age == CHARGE_TICKS - 2) {
                sound(core, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 1.2f);
            }
            // Keeps every later phase out until the charge is complete.
            return;
        }

        // since is 0 on the last charge tick, which has already returned, so the pulse covers
        // since 1 through 16.
        int since = age - CHARGE_TICKS;
        if (since <= PULSE_TICKS) {
            charge *= 0.8f;
            // For example, since 4 gives head 0.25.
            head = since / (float) PULSE_TICKS;
            if (since == 1) {
                sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.6f);
                sound(source, SoundEvents.BREEZE_SHOOT, 0.8f, 0.6f);
            }
            Vec3 head = along(this.head);
            // Motes ringing the travelling head.
            for (int s = 0; s < 4; s++) {
                Vec3 ring = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.4 * scale);
                mote(head.add(ring), dir.scale(0.05).add(ring.normalize().scale(0.03)), 9,
                        0.05f * scale, rnd.nextBoolean() ? TEAL : WHITE, VIOLET, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(head.subtract(dir.scale(0.3)).add(jitter(0.2)), jitter(0.01), 12,
                        0.24f, 0.02f, DEEP, 0.28f);
            }
            // On since == PULSE_TICKS the head has reached 1 and control falls through, so the
            // impact happens in that same tick.
            if (since < PULSE_TICKS) {
                return;
            }
        }

        // After the pulse phase, since exceeds PULSE_TICKS and control reaches here directly;
        // struck then lets only the body motes and the decay run.
        if (!struck) {
            struck = true;
            strike = 1f;
            sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 1.2f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.9f);
            traumaNear(0.3f, 26);
            strikeTarget(1f, React.KNOCKDOWN);
            // Burst of motes flung out from the impact point.
            for (int s = 0; s < 30; s++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.06, 0),
                        16 + rnd.nextInt(12), 0.07f * scale,
                        rnd.nextBoolean() ? VIOLET : TEAL, WHITE, 0.003f, 0.95f);
            }
            for (int t = 0; t < 8; t++) {
                puff(impactPoint.add(jitter(0.5)), jitter(0.04).add(0, 0.02, 0), 26 + rnd.nextInt(10),
                        0.4f, 0.045f, DEEP, 0.32f);
            }
        }
        // Every other tick from the impact onward, rising motes are spawned on the target's body.
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)), 14,
                    0.05f * scale, VIOLET, TEAL, -0.004f, 0.96f);
        }
        strike *= 0.87f;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        // --- Gathering breath ---
        if (charge > 0.03f) {
            FxGeometry.sphereBand(buf, cam, core, new Vec3(0, 1, 0), 0.26f * scale * charge,
                    -Mth.HALF_PI, Mth.HALF_PI, 3, 10, VIOLET, TEAL,
                    0.35f * charge * fade, 0.5f * charge * fade);
            FxGeometry.puff(buf, cam, left, up, core.x, core.y, core.z, 0.35f * scale * charge,
                    TEAL, VIOLET, 0.45f * charge * fade, 12);
            for (int t = 0; t < 2; t++) {
                FxGeometry.tendril(buf, cam, left, up, core.x, core.y - 0.15, core.z,
                        0.6f * scale * charge, 0.12f * scale, pt * 0.4f + t * 3.1f,
                        0.05f * scale, TEAL, WHITE, 0.5f * charge * fade, 4);
            }
        }

        // --- Dragon spirit streaks to the impact point, coiling as it goes ---
        int since = age - CHARGE_TICKS;
        if (since >= 1 && since <= PULSE_TICKS && !dying) {
            // For example, with pt equal to age + 0.5 at since 8, p is 8.5/16, about 0.53; the cap
            // holds p at 1 on the last pulse tick.
            float p = Math.min(1f, (since + (pt - age)) / PULSE_TICKS);
            Vec3 head = along(p);
            // Two directions from aroundAim used as sideways axes for the spine sway.
            Vec3 u = aroundAim(Math.PI / 2.0);
            Vec3 v = aroundAim(0.0);

            // Luminous head + fangs.
            FxGeometry.sphereBand(buf, cam, head, new Vec3(0, 1, 0), 0.34f * scale, -Mth.HALF_PI, Mth.HALF_PI,
                    4, 12, TEAL, WHITE, 0.45f * fade, 0.75f * fade);
            FxGeometry.puff(buf, cam, left, up, head.x, head.y, head.z, 0.55f * scale, WHITE, TEAL, 0.7f * fade, 12);
            FxGeometry.starBurst(buf, cam, left, up, head.x, head.y, head.z, 0.3f * scale, 0.06f * scale,
                    4, TEAL, WHITE, 0.3f * fade, pt * 0.3f);
            // Each fang is a shard with a spike over it, running from near the head to a tip
            // further out and pulled back against dir.
            for (double a : new double[]{1.0995574287564276, 2.0420352248333655}) {
                Vec3 base = head.add(aroundAim(a).scale(0.18 * scale));
                Vec3 tip = head.add(aroundAim(a).scale(0.6 * scale)).subtract(dir.scale(0.35 * scale));
                FxGeometry.shard(buf, cam, base, tip, 0.15f * scale, INDIGO, VIOLET, 0.6f * fade);
                FxGeometry.spike(buf, cam, left, up, base, tip, 0.05f * scale, VIOLET, WHITE, 0.8f * fade);
            }

            // Swaying tapered spine trailing behind the head.
            int segs = 8;
            // Each spine point sits 0.05 further back in p than the one before; filling stops at
            // the first negative value, so at p = 0.125 only two points past the head exist and h
            // is 2.
            Vec3[] spine = new Vec3[segs + 1];
            spine[0] = head;
            int h = 0;
            for (int s = 1; s <= segs; s++) {
                double back = p - s * 0.05;
                if (back < 0) {
                    break;
                }
                spine[s] = along(back)
                        .add(u.scale(Math.sin(pt * 0.6 + s * 0.9) * 0.25 * scale))
                        .add(v.scale(Math.cos(pt * 0.5 + s * 0.7) * 0.2 * scale));
                h++;
            }
            // Only spine[0..h] were filled, so the loops draw exactly h segments.
            for (int s = 0; s < h; s++) {
                // Radius tapers linearly: segment 0 starts at full width and segment 7 ends at 1/9
                // of it.
                float f0 = 1f - s / (float) (segs + 1), f1 = 1f - (s + 1) / (float) (segs + 1);
                FxGeometry.cylinder(buf, cam, spine[s], spine[s + 1], 0.3f * scale * f0, 0.3f * scale * f1, 8,
                        TEAL, INDIGO, 0.3f * f0 * fade, 0.26f * f1 * fade);
            }
            for (int s = 0; s < h; s++) {
                float f = 1f - (s + 1) / (float) (segs + 1);
                FxGeometry.segment(buf, cam, left, up, spine[s], spine[s + 1], 0.24f * scale * f,
                        TEAL, 0.55f * f * fade);
            }

            // Coil rings trailing the spirit.
            int rings = 6;
            for (int s = 0; s < rings; s++) {
                double back = p - s * 0.06;
                if (back < 0) {
                    break;
                }
                Vec3 sp = along(back);
                // Rings widen toward the target and with distance back; at p = 1 and s = 0, R is
                // 1.15 * scale.
                float R = (float) ((0.25 + back * 0.9 + s * 0.08) * scale);
                // Opacity falls by 0.12 per ring, reaching 0.4 for ring 5.
                float f = 1f - s * 0.12f;
                FxGeometry.cylinder(buf, cam, sp.subtract(dir.scale(0.07 * scale)), sp.add(dir.scale(0.07 * scale)),
                        R, R, 12, TEAL, INDIGO, 0.22f * f * fade, 0.1f * f * fade);
                MoveFxDraw.camRing(buf, cam, left, up, sp, R, 0.14f * scale, s % 2 == 0 ? TEAL : VIOLET,
                        0.5f * f * fade, 22);
            }
        }

        // --- Detonation: shockwave, coils and star burst ---
        if (strike > 0.03f) {
            // e rises from 0.13 toward 1 as strike decays, and every radius below grows linearly
            // with it; the shockwave band, for example, grows from 0.45 to as much as 5.65 times
            // scale.
            float e = 1f - strike;
            FxGeometry.sphereBand(buf, cam, impactPoint, dir, (0.45f + e * 5.2f) * scale,
                    -1.0471976f, 1.0471976f, 4, 12, INDIGO, TEAL,
                    0.25f * strike * fade, 0.4f * strike * fade);
            MoveFxDraw.camRing(buf, cam, left, up, impactPoint, (0.6f + e * 2.6f) * scale, 0.22f * scale,
                    VIOLET, 0.5f * strike * fade, 28);
            MoveFxDraw.camRing(buf, cam, left, up, impactPoint, (0.4f + e * 1.8f) * scale, 0.16f * scale,
                    TEAL, 0.5f * strike * fade, 24);
            // Two coiling spirits wreathing the blast.
            float cr = (0.5f + e * 1.7f) * scale;
            for (int t = 0; t < BREAK_COILS; t++) {
                Vec3 prev = null;
                for (int s = 0; s <= COIL_SEGS; s++) {
                    double a = pt * 0.25 + t * Math.PI + s * 0.7539822368615503;
                    // Coil points run along dir from -0.9 * scale to +0.9 * scale around
                    // impactPoint.
                    double along = (s / (double) COIL_SEGS - 0.5) * 1.8 * scale;
                    Vec3 pos = impactPoint.add(dir.scale(along)).add(aroundAim(a).scale(cr));
                    // The first point of each coil has no predecessor, so it only seeds prev.
                    if (prev != null) {
                        float f0 = 1f - (s - 1) / (float) COIL_SEGS;
                        float f1 = 1f - s / (float) COIL_SEGS;
                        FxGeometry.cylinder(buf, cam, prev, pos, 0.22f * scale * f0 * strike,
                                0.22f * scale * f1 * strike, 6, TEAL, INDIGO,
                                0.6f * f0 * strike * fade, 0.45f * f1 * strike * fade);
                    }
                    prev = pos;
                }
            }
            FxGeometry.starBurst(buf, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z, 0.3f * scale * strike,
                    0.06f * scale, 7, WHITE, VIOLET, 0.3f * strike * fade, pt * 0.2f);
            // The ground ring is drawn 0.04 above ground() and expands with e.
            Vec3 g = ground();
            FxGeometry.ring(buf, cam, g.x, g.y + 0.04, g.z, (0.9f + e * 2.4f) * scale, 0.32f * scale,
                    INDIGO, 0.42f * strike * fade, 26);
        }
    }
}
