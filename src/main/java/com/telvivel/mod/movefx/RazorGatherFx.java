/*
 * Plays a self-centred effect in three timed phases: a swirl, an alignment, and a hold of the
 * finished wall. onTick drives sounds, particles and pose from the integer age, and renderCore
 * draws geometry at the partial tick t. Both sides use one position model, filament, which blends
 * each of the 60 strands from a random swirl into a fixed vertical blade slot by a per-index
 * settle value, so the particles and the drawn geometry line up. Random per-filament parameters
 * are drawn once in the constructor. face and hum change only in onTick and are read while
 * rendering.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Razor Gather: 60 filaments swirl around the user in a wind, then sort
 * themselves, in a staggered wave, into a ring of thin blade walls standing
 * around the feet on an outer and an inner shell. Each blade carries an edge
 * rod with a shard on top, and two floor rings mark the shells.
 *
 * Colour is deliberately spare: glass, white, blueish edges and the dirt grit.
 */
final class RazorGatherFx extends AbstractSelfFx {

    private static final int GLASS = 0xFFEAFFF2;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int EDGE = 0xFFA6F0BE;
    private static final int DEEP_EDGE = 0xFF43B57C;
    private static final int GRIT = 0xFF5B6560;

    /** The nominal beats, marked against a 38-tick duration (other durations scale with it). */
    private static final int NOMINAL = 38;
    /**
     * Phase boundaries in nominal ticks: the swirl runs through tick 14, alignment through tick
     * 28, and the remaining ticks hold the finished wall.
     */
    private static final int SWIRL_END = 14;
    private static final int ALIGN_END = 28;

    private static final int FILAMENTS = 60;
    /**
     * Points sampled along each strand, from the root (k=0) to the tip (k=1).
     */
    private static final int FIL_POINTS = 8;
    private static final int ROD_SIDES = 4;

    /** Walls stand as outward blades on an inner ring and an outer ring. */
    private static final double OUTER_SHELL = 1.8;
    private static final double INNER_SHELL = 1.25;
    /** Half blade width along the tangent, as a fraction of the reach. */
    private static final double PLATE_HALF = 0.34;
    /** Depth of the wall, as a fraction of the reach. */
    private static final double PLATE_THICKNESS = 0.03;

    /** Stagger (fraction of the window) by index, so the wall erupts in a wave. */
    private static final float ALIGN_STAGGER = 0.45f;

    /**
     * Phase boundaries scaled by beat; with a 76-tick duration they come to 28 and 56.
     */
    private final int swirlEnd;
    private final int alignEnd;

    // Per-blade signature: launch angle skewed off the blade's resting position so
    // the swirl spirals it there rather than flying in a straight line.
    private final double[] phase = new double[FILAMENTS];
    /**
     * Per-filament parameters: spin is angular speed in radians per tick, sweep is the twist from
     * root to tip, loose is the swirl radius factor, and root and span give the height fraction of
     * the strand's base and its vertical extent.
     */
    private final double[] spin = new double[FILAMENTS];
    private final double[] sweep = new double[FILAMENTS];
    private final double[] loose = new double[FILAMENTS];
    private final double[] root = new double[FILAMENTS];
    private final double[] span = new double[FILAMENTS];

    /**
     * Scratch buffer shared by every filament's ribbon in renderCore; all its points are
     * overwritten before each draw.
     */
    private final Vec3[] strand = new Vec3[FIL_POINTS];

    /**
     * Horizontal unit facing of the target. It keeps its last value while the target is missing
     * and starts at +Z.
     */
    private Vec3 face = new Vec3(0.0, 0.0, 1.0);
    /**
     * Glow strength for the hold phase: 0 until the wall is finished, then rising 0.16 per tick to
     * reach 1 on the seventh hold tick.
     */
    private float hum;

    RazorGatherFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.swirlEnd = beat(SWIRL_END);
        // The align window stays at least four ticks long, so the divisions by its length stay
        // positive and short durations still settle gradually.
        this.alignEnd = Math.max(swirlEnd + 4, beat(ALIGN_END));

        for (int i = 0; i < FILAMENTS; i++) {
            phase[i] = rnd.nextDouble() * Math.PI * 2.0;
            spin[i] = (0.16 + rnd.nextDouble() * 0.18) * (rnd.nextBoolean() ? 1 : -1);
            sweep[i] = (1.4 + rnd.nextDouble() * 3.2) * (rnd.nextBoolean() ? 1 : -1);
            loose[i] = 0.75 + rnd.nextDouble() * 0.95;
            root[i] = rnd.nextDouble() * 0.30;
            span[i] = 0.55 + rnd.nextDouble() * 0.5;
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, rounded and never below 1; for example, 14
        // at duration 20 gives round(7.37) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
    }

    private static float ease(float t) {
        // Smoothstep: 0 and 1 at the ends and 0.5 at t = 0.5, with zero slope at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) {
            return;
        }
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) {
            face = f.normalize();
        }
    }

    private double reach() {
        // Radius unit for the whole effect: two thirds of the wider horizontal side of the body,
        // but at least 0.55; a 0.6-wide body gives 0.396, so 0.55 is used.
        return Math.max(0.55, Math.max(body().getXsize(), body().getZsize()) * 0.66);
    }

    private double shellRadius(int i) {
        // Even indices stand on the outer shell and odd ones on the inner, so neighbouring slots
        // alternate; with reach 0.55 the radii are 0.99 and 0.6875.
        return reach() * ((i & 1) == 0 ? OUTER_SHELL : INNER_SHELL);
    }

    /** The wall's outward bearing for a filament, evenly spaced by index. */
    private double slot(int i) {
        // A step of PI/30 puts the 60 slots 6 degrees apart around the full circle.
        return (Math.PI / 30.0) * i;
    }

    /** 0 while the blade swirls, 1 once it has sprung solid into the wall. */
    private float settled(int i, float t) {
        if (t <= swirlEnd) {
            return 0.0f;
        }
        // k is progress through the align window. Each index starts later by lead, up to 0.4425
        // for index 59, and ramps over 0.55 of the window, so every blade reaches 1 by alignEnd.
        // For i=30 at k=0.5: (0.5 - 0.225) / 0.55 = 0.5, which eases to 0.5.
        float k = (t - swirlEnd) / Math.max(1, alignEnd - swirlEnd);
        float lead = (i / (float) FILAMENTS) * ALIGN_STAGGER;
        return ease(clamp01((k - lead) / (1.0f - ALIGN_STAGGER)));
    }

    /**
     * The live position of one filament along its rod: a lazy swirl that spirals in as
     * it travels, leaning into a locked wall by eased blend f.
     */
    private Vec3 filament(int i, double k, float t, float f) {
        Vec3 c = feet();
        double slot = slot(i);

        double swirlA = phase[i] + t * spin[i] + k * sweep[i];
        // IEEEremainder returns the signed gap in [-PI, PI], so blending toward the slot takes the
        // short way round instead of unwinding whole turns.
        double delta = Math.IEEEremainder(swirlA - slot, Math.PI * 2.0);
        double a = slot + delta * (1.0f - f);

        // The swirl radius narrows from 1.9 to 1.4 times loose*reach from root to tip, then blends
        // toward the shell radius by f.
        double swirlR = reach() * loose[i] * (1.9 - 0.5 * k);
        double r = swirlR + (shellRadius(i) - swirlR) * f;

        double swirlY = height() * (root[i] + k * span[i]);
        // At f=1 every point of a strand shares the slot angle and the shell radius, so the strand
        // becomes a vertical line from 0.06 to 1.04 of the body height; drawBlade builds on this.
        double bladeY = 0.06 + k * height() * 1.04;
        double y = swirlY + (bladeY - swirlY) * f;

        return new Vec3(c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        // Refreshed every tick; renderCore reads face to orient the blades.
        updateFace();

        if (age <= swirlEnd) {
            // Start-up on the first tick only: channel for nearly the whole duration, then the
            // opening sounds.
            if (age == 1) {
                channelSelf(duration - 2.0f);
                swaySelf(2, 8.0f);
                sound(center(), SoundEvents.BREEZE_INHALE, 0.85f, 1.15f);
                sound(center(), SoundEvents.BREEZE_WHIRL, 0.8f, 1.3f);
                sound(feet(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.75f, 1.55f);
            }
            if (age % 3 == 0) {
                // A wind sound plays every third tick, rising from volume 0.30 to 0.50 and from
                // pitch 1.10 to 1.65 as the swirl progresses.
                float k = age / (float) swirlEnd;
                sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.30f + k * 0.20f, 1.10f + k * 0.55f);
            }
            for (int i = 0; i < 4; i++) {
                // Four motes per tick spawn at 1.2 to 2.6 reach, pushed along the circle's tangent
                // with a slight lift; about one in four is edge-coloured.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = reach() * (1.2 + rnd.nextDouble() * 1.4);
                Vec3 at = feet().add(Math.cos(a) * r, rnd.nextDouble() * height() * 0.8, Math.sin(a) * r);
                Vec3 tangent = new Vec3(-Math.sin(a), 0.0, Math.cos(a)).scale(0.13 + rnd.nextDouble() * 0.09);
                mote(at, tangent.add(0.0, 0.03, 0.0).add(jitter(0.02)), 10 + rnd.nextInt(6), 0.05f,
                    rnd.nextInt(4) == 0 ? EDGE : GLASS, WHITE, -0.003f, 0.97f);
            }
            if (age % 2 == 0) {
                // Every other tick, a grit puff at 1.7 reach drifts tangentially along the ground.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = feet().add(Math.cos(a) * reach() * 1.7, 0.08, Math.sin(a) * reach() * 1.7);
                puff(at, new Vec3(-Math.sin(a) * 0.05, 0.02, Math.cos(a) * 0.05), 18 + rnd.nextInt(8), 0.20f, 0.025f, GRIT,
                    0.16f);
            }
            // Gather strength ramps from 0.40 to 0.65 here, then 0.70 to 0.95 while aligning, then
            // holds at 0.95.
            gatherSelf(0.40f + 0.25f * (age / (float) swirlEnd));
        } else if (age <= alignEnd) {
            if (age == swirlEnd + 1) {
                sound(center(), SoundEvents.GRINDSTONE_USE, 0.80f, 1.45f);
                sound(center(), SoundEvents.BREEZE_DEFLECT, 0.70f, 1.35f);
            }
            if (age % 2 == 0) {
                float k = (age - swirlEnd) / (float) Math.max(1, alignEnd - swirlEnd);
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.32f, 1.35f + k * 0.55f);
                sound(center(), SoundEvents.GLASS_PLACE, 0.22f, 1.60f + k * 0.35f);
            }
            for (int i = 0; i < 3; i++) {
                // Motes spawn at a random point on a random filament at its current blend, so they
                // trail the settling wall.
                int f = rnd.nextInt(FILAMENTS);
                Vec3 at = filament(f, rnd.nextDouble(), age, settled(f, age));
                mote(at, jitter(0.03), 9 + rnd.nextInt(5), 0.045f, EDGE, GLASS, 0.0f, 0.94f);
            }
            gatherSelf(0.70f + 0.25f * ((age - swirlEnd) / (float) Math.max(1, alignEnd - swirlEnd)));
        } else {
            hum = Math.min(1.0f, hum + 0.16f);
            if (age == alignEnd + 1) {
                sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.70f, 1.55f);
                sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.55f, 1.70f);
                traumaNear(0.07f, 16.0);
            }
            if (age % 5 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26f, 1.85f);
            }
            if (age % 6 == 0) {
                // Every sixth tick, a mote drips from the tip of a random finished blade (k=1,
                // f=1).
                int f = rnd.nextInt(FILAMENTS);
                Vec3 tip = filament(f, 1.0, age, 1.0f);
                mote(tip, new Vec3(0.0, -0.02, 0.0), 12, 0.04f, EDGE, WHITE, 0.002f, 0.98f);
            }
            gatherSelf(0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < FILAMENTS; i++) {
            float f = settled(i, t);

            // Strand and blade overlap for 0.05 < f < 0.92 as a crossfade: ribbon alpha falls from
            // 0.34 at f=0 to about 0.055 at f=0.92 while the blade grows in.
            if (f < 0.92f) {
                for (int k = 0; k < FIL_POINTS; k++) {
                    strand[k] = filament(i, k / (double) (FIL_POINTS - 1), t, f);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, 0.055f, 0.012f, WHITE, EDGE, (0.34f - 0.31f * f) * fade, 0.0f);
            }

            if (f > 0.05f) {
                drawBlade(buffer, cam, i, f, t);
            }
        }
        drawFloorRings(buffer, cam, t);
    }

    private void drawBlade(VertexConsumer buffer, Vec3 cam, int i, float f, float t) {
        Vec3 foot = filament(i, 0.0, t, f);
        Vec3 crown = filament(i, 1.0, t, f);
        // Foot and crown use the same blend f, so the blade follows its strand while settling; its
        // height is at least 0.2.
        float h = (float) Math.max(0.2, crown.y - foot.y);
        double half = reach() * PLATE_HALF * f;
        // The panel runs perpendicular to the user's facing, so every blade shares one orientation
        // whatever its slot; its half-width grows with f up to 0.34 reach.
        Vec3 across = new Vec3(-face.z, 0.0, face.x);
        across = across.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : across.normalize();
        Vec3 thick = face.scale(reach() * PLATE_THICKNESS);

        Vec3 back = foot.subtract(across.scale(half));
        Vec3 front = foot.add(across.scale(half));

        FxGeometry.wall(buffer, cam, back, front, h, GLASS, WHITE, 0.22f * f * fade, 0.34f * f * fade);
        // A second wall, offset by thick along face, gives the blade its depth.
        FxGeometry.wall(buffer, cam, back.add(thick), front.add(thick), h, GLASS, WHITE, 0.22f * f * fade, 0.34f * f * fade);

        // With hum at 0 the wave is a flat 0.72; at full hum it swings between 0.44 and 1.0, and
        // the doubled slot term puts two crests around the ring that travel with time.
        float wave = 0.72f + 0.28f * (float) Math.sin(t * 0.22 - slot(i) * 2.0) * hum;
        // The edge rod stands on the front edge, midway through the thickness, with a shard 0.12 h
        // tall on top.
        Vec3 edgeFoot = front.add(thick.scale(0.5));
        Vec3 edgeCrown = edgeFoot.add(0.0, h, 0.0);
        FxGeometry.cylinder(buffer, cam, edgeFoot, edgeCrown, (float) (reach() * 0.035), (float) (reach() * 0.012), ROD_SIDES,
            DEEP_EDGE, EDGE, 0.55f * f * wave * fade, 0.80f * f * wave * fade);
        FxGeometry.shard(buffer, cam, edgeCrown, edgeCrown.add(0.0, h * 0.12, 0.0), (float) (reach() * 0.014), EDGE, WHITE, 0.55f * f * wave * fade);
    }

    private void drawFloorRings(VertexConsumer buffer, Vec3 cam, float t) {
        // The rings fade in linearly over the align window, without the blades' stagger, and are
        // skipped until settle passes 0.02.
        float settle = clamp01((t - swirlEnd) / Math.max(1, alignEnd - swirlEnd));
        if (settle <= 0.02f) {
            return;
        }
        Vec3 g = feet();
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.20) * hum;
        // The radii match the outer and inner shells (1.80 and 1.25 reach); the y offsets lift the
        // rings just above the feet, the inner one slightly higher.
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (float) (reach() * 1.80), 0.07f, EDGE, 0.30f * settle * pulse * fade, 30);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (reach() * 1.25), 0.05f, GLASS, 0.22f * settle * pulse * fade, 26);
    }
}
