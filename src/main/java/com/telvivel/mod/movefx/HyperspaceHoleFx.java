/*
 * Runs a timed portal-punch effect. Each tick, onTick plays sounds, spawns particles and fires the
 * single strike; renderCore and renderDark redraw the hoops, arm, pane and impact from the render
 * time t. Both sides use the phase ticks fixed in the constructor, so the easing curves reach,
 * openness and guard match the tick events. Hoop, hand and pane positions are rebuilt from source,
 * targetCenter and targetBox on each call. The one exception is landedAt, which onTick freezes at
 * the punch tick for the impact drawing. hitFlash and paneRipple start at 1 on that tick and decay
 * on every later one.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hyperspace Hole — two portal hoops open, one beside the caster
 * and one beside the target, and an arm reaches through the far
 * hoop to punch the target. A force pane guards the target's front.
 * Gold rims around receding violet slabs give the holes depth.
 */
final class HyperspaceHoleFx extends AbstractMoveFx {

    private static final int GOLD      = 0xFFFFD87A;
    private static final int GOLD_HOT  = 0xFFFFF4C8;
    private static final int PINK      = 0xFFFF8FD0;
    private static final int VIOLET    = 0xFF7A2FD8;   // vivid interior
    private static final int VIOLET_DEEP = 0xFF2E0B63;
    private static final int LIMB      = 0xFF4A3A6E;
    private static final int PANE      = 0xFFBFE8FF;

    /**
     * Effect length the tick constants below are written against; beat() rescales each one to the
     * real duration.
     */
    private static final int NOMINAL = 50;
    private static final int OPEN_END = 16;      // both holes open
    private static final int REACH_END = 28;     // arm at the far hole
    private static final int PUNCH = 32;         // THROUGH the hole
    private static final int WITHDRAW = 35;
    private static final int SHUT_START = 38;
    private static final int SHUT_TICKS = 9;
    /**
     * Fraction of full reach the arm covers by reachEnd; the remaining 0.2 is covered in the short
     * dash from reachEnd to punch.
     */
    private static final float REACH_HOLD = 0.8F;

    private static final int RIM_SEGMENTS = 18;  // wide smooth gold ring
    private static final int LAMELLAE = 5;       // floating depth slabs
    private static final int KNUCKLES = 3;
    private static final int PANE_SIDES = 6;

    /**
     * Phase ticks scaled to this effect's duration, set once in the constructor and kept strictly
     * increasing.
     */
    private final int openEnd;
    private final int reachEnd;
    private final int punch;
    private final int withdraw;
    private final int shutStart;

    /** Floor level under the target; hoops and pane are kept above it. */
    private final double floorY = targetBox.minY;

    /**
     * landed makes the strike fire at most once. landedAt stays null until the strike, which keeps
     * the impact drawing off before then.
     */
    private boolean landed;
    private float hitFlash;
    private float paneRipple;
    private Vec3 landedAt;

    HyperspaceHoleFx(Vec3 source, Entity target, Vec3 targetFallback,
            float scale, int effectDuration) {
        super(source, target, targetFallback, scale, effectDuration);
        // Each max() forces a minimum gap between phases, so the divisions in reach() never hit
        // zero. With duration 25: beats give 8, 14, 16, 18 and 19. shutStart becomes max(18 + 2,
        // 19) = 20, so the phases are 8, 14, 16, 18, 20.
        openEnd = beat(OPEN_END);
        reachEnd = Math.max(openEnd + 6, beat(REACH_END));
        punch = Math.max(reachEnd + 2, beat(PUNCH));
        withdraw = Math.max(punch + 2, beat(WITHDRAW));
        shutStart = Math.max(withdraw + 2, beat(SHUT_START));
    }

    /**
     * Scales by duration / NOMINAL and rounds, e.g. 35 at duration 25 gives round(17.5) = 18. The
     * floor of 1 matters because openEnd is a divisor in onTick and openness().
     */
    private int beat(int nominalTick) {
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * The 0.65 floor keeps hoops, arm and pane from shrinking to nothing on small targets.
     */
    private double bodyR() {
        return Math.max(0.65, targetBox.getSize() * 0.5);
    }

    /**
     * Hoop radius is 62% of bodyR, clamped to [0.35, 0.95]. bodyR 0.65 gives about 0.40; bodyR 2
     * would give 1.24, capped at 0.95.
     */
    private float hoopR() {
        return (float) Math.max(0.35, Math.min(0.95, bodyR() * 0.62));
    }

    /**
     * Horizontal unit vector perpendicular to the flattened facing direction. For facing +X,
     * (1,0,0) × (0,1,0) gives +Z. A vertical dir falls back to +X before the cross product.
     */
    private Vec3 side() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        f = f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
        Vec3 s = f.cross(new Vec3(0, 1, 0));
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** The hoop axis: horizontal, perpendicular to the facing direction. */
    private Vec3 hoopAxis() {
        return side().scale(-1);
    }

    /** When the camera sees a hoop nearly edge-on the ring collapses
     *  to a thin line, so tilt the axis toward the camera to keep
     *  the mouth visible. */
    private Vec3 cantedAxis(Vec3 c, Vec3 cam) {
        Vec3 axis = hoopAxis();
        Vec3 toCam = cam.subtract(c);
        if (toCam.lengthSqr() < 1.0e-6) {
            return axis;
        }
        toCam = toCam.normalize();
        // If the camera is within the |d| < 0.45 band around edge-on, the axis is first flipped
        // onto the camera's side and then nudged toward it by the shortfall. For d = 0, the result
        // is normalize(axis + 0.45·toCam). Axes already at |d| ≥ 0.45 are returned unflipped.
        double d = axis.dot(toCam);
        double s = d < 0 ? -1 : 1;
        if (Math.abs(d) < 0.45) {
            axis = axis.scale(s)
                    .add(toCam.scale(0.45 - Math.abs(d))).normalize();
        }
        return axis;
    }

    /** The NEAR hole floats beside the caster. */
    private Vec3 nearHoop() {
        // Offset 0.85 hoop radii sideways from the source, then lifted by clear().
        return clear(source.add(side().scale(hoopR() * 0.85)));
    }

    /** The FAR hole floats beside the target's body. */
    private Vec3 farHoop() {
        // Pushed out one body radius plus 1.15 hoop radii, so the rim sits beside the body rather
        // than in it. Its height is fixed at 62% of the box height.
        Vec3 at = targetCenter
                .add(side().scale(bodyR() + hoopR() * 1.15));
        return clear(new Vec3(at.x,
                targetBox.minY + targetBox.getYsize() * 0.62, at.z));
    }

    /**
     * Keeps the hoop centre at least one hoop radius plus 0.25 above the target's floor. The near
     * hoop is measured against this same floor too.
     */
    private Vec3 clear(Vec3 p) {
        double min = floorY + hoopR() + 0.25;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    /**
     * Start of the near arm: a little sideways of the caster and 0.3 below the source point.
     */
    private Vec3 shoulder() {
        return source.add(side().scale(hoopR() * 0.45))
                .subtract(0, 0.3, 0);
    }

    /** Where the knuckles must land, on the target's body. */
    private Vec3 handTarget() {
        // First point where the line from the far hoop to the target centre meets a slightly
        // inflated box. If clip finds no hit, a point 0.6 body radii out toward the far hoop's
        // side is used instead.
        Vec3 from = farHoop();
        return targetBox.inflate(0.05)
                .clip(from, targetCenter)
                .orElse(targetCenter.add(side().scale(bodyR() * 0.6)));
    }

    /**
     * Arm extension from 0 to 1. With the nominal phases 16/28/32/35/38: t = 22 gives 0.8·6/12 =
     * 0.4, t = 30 gives 0.8 + 0.2·0.5 = 0.9, and it holds 1 through t = 35.
     */
    private float reach(float t) {
        if (t <= openEnd) {
            return 0;
        }
        if (t <= reachEnd) {
            return REACH_HOLD * clamp01((t - openEnd)
                    / (float) (reachEnd - openEnd));
        }
        if (t <= punch) {
            return REACH_HOLD
                    + (1 - REACH_HOLD) * clamp01((t - reachEnd)
                    / (float) (punch - reachEnd));
        }
        if (t <= withdraw) {
            return 1.0F;
        }
        // Withdraws over shutStart − withdraw + 2 ticks, so it ends after the holes start
        // shutting: 5 ticks in the nominal timing, reaching 0 at t = 40.
        return Math.max(0, 1.0F - (t - withdraw)
                / (float) (shutStart - withdraw + 2));
    }

    /**
     * Opens over 70% of openEnd (11.2 ticks at the nominal timing), then closes linearly over
     * SHUT_TICKS once t passes shutStart.
     */
    private float openness(float t) {
        float in = clamp01(t / (openEnd * 0.7F));
        if (t <= shutStart) {
            return in;
        }
        return Math.max(0, 1.0F - (t - shutStart) / (float) SHUT_TICKS);
    }

    /**
     * Pane fades in over the 4 ticks ending at reachEnd, matching the block sounds played then. It
     * fades out on the same schedule as the holes.
     */
    private float guard(float t) {
        if (t < reachEnd - 4) {
            return 0;
        }
        float in = clamp01((t - (reachEnd - 4)) / 4.0F);
        float out = t > shutStart
                ? Math.max(0, 1.0F - (t - shutStart)
                / (float) SHUT_TICKS) : 1.0F;
        return in * out;
    }

    /**
     * Placed bodyR + 0.55 back along the flattened facing direction from the target centre, and
     * raised to at least 0.9 body radii above the floor.
     */
    private Vec3 paneCenter() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        f = f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
        Vec3 at = targetCenter.subtract(f.scale(bodyR() + 0.55));
        double min = floorY + bodyR() * 0.9;
        return at.y >= min ? at : new Vec3(at.x, min, at.z);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 1.3F);
            sound(targetCenter, SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                    0.7F, 1.15F);
            channelSelf(punch + 4.0F);
        }
        // Opening phase: only gathering motes and rising bell chimes, every 4 ticks from pitch 1.1
        // up to 1.8 at openEnd.
        if (age <= openEnd) {
            float f = (float) age / openEnd;
            gatherSelf(0.5F);
            if (age == 2) {
                sound(nearHoop(), SoundEvents.AMETHYST_BLOCK_PLACE,
                        0.7F, 1.45F);
                sound(farHoop(), SoundEvents.AMETHYST_BLOCK_PLACE,
                        0.7F, 1.45F);
            }
            if (age % 4 == 0) {
                sound(farHoop(),
                        SoundEvents.NOTE_BLOCK_BELL.value(),
                        0.4F, 1.1F + f * 0.7F);
            }
            // One mote per hoop per tick, spawned 1.15–1.45 hoop radii out and given a velocity
            // back toward the hoop centre.
            for (int i = 0; i < 2; i++) {
                Vec3 hoop = i == 0 ? nearHoop() : farHoop();
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = perpAt(hoopAxis(), a);
                mote(hoop.add(out.scale(hoopR()
                                * (1.15 + rnd.nextDouble() * 0.3))),
                        out.scale(-0.05), 10 + rnd.nextInt(6), 0.05F,
                        GOLD, PINK, 0F, 0.94F);
            }
            // Returning here skips the reach, strike and shut logic, including the flash decay,
            // for the whole opening phase.
            return;
        }
        if (age == openEnd + 2) {
            sound(nearHoop(), SoundEvents.ENDERMAN_TELEPORT,
                    0.65F, 1.5F);
            sound(farHoop(), SoundEvents.VEX_CHARGE, 0.55F, 1.4F);
            thrustSelf(0);
        }
        // During reach, gold-violet motes leave the far hoop every third tick, drifting along the
        // reversed hoop axis.
        if (age > openEnd && age <= punch) {
            braceSelf(0.7F);
            if (age % 3 == 0) {
                Vec3 out = farHoop().add(perpAt(hoopAxis(),
                        rnd.nextDouble() * Math.PI * 2.0)
                        .scale(hoopR() * 0.8));
                mote(out, hoopAxis().scale(-0.06)
                                .add(jitter(0.02)), 10, 0.045F,
                        GOLD, VIOLET, 0F, 0.95F);
            }
            if (age == reachEnd) {
                sound(paneCenter(), SoundEvents.SHIELD_BLOCK,
                        0.7F, 1.5F);
                sound(paneCenter(), SoundEvents.GLASS_PLACE,
                        0.5F, 1.7F);
            }
        }
        // landedAt is captured here, so the impact drawing stays at the hit point even if the
        // target then moves.
        if (age == punch && !landed) {
            landed = true;
            hitFlash = 1.0F;
            paneRipple = 1.0F;
            landedAt = handTarget();
            sound(landedAt, SoundEvents.PLAYER_ATTACK_STRONG,
                    0.9F, 0.95F);
            sound(landedAt, SoundEvents.IRON_GOLEM_ATTACK, 0.7F, 1.2F);
            sound(landedAt,
                    SoundEvents.NOTE_BLOCK_BELL.value(),
                    0.55F, 0.7F);
            traumaNear(0.75F, 26.0);
            strikeTarget(1.4F, React.SNAP);
            thrustSelf(0);
            // 22 burst motes thrown along the reversed hoop axis with heavy jitter; every third
            // one uses the hot gold.
            for (int i = 0; i < 22; i++) {
                Vec3 out = hoopAxis().scale(-1).add(jitter(0.9))
                        .normalize();
                mote(landedAt, out.scale(0.14 + rnd.nextDouble() * 0.26),
                        13 + rnd.nextInt(9), 0.06F,
                        i % 3 == 0 ? GOLD_HOT : PINK, VIOLET,
                        0.01F, 0.94F);
            }
            for (int i = 0; i < 5; i++) {
                puff(landedAt.add(jitter(0.35)), jitter(0.04),
                        22 + rnd.nextInt(10), 0.3F, 0.04F,
                        VIOLET_DEEP, 0.26F);
            }
        }
        if (age == shutStart) {
            sound(nearHoop(), SoundEvents.PISTON_CONTRACT, 0.6F, 1.35F);
            sound(farHoop(), SoundEvents.BEACON_DEACTIVATE, 0.5F, 1.6F);
        }
        // While closing, a mote spawns every third tick at a randomly chosen hoop.
        if (age > shutStart && age % 3 == 0) {
            Vec3 hoop = rnd.nextBoolean() ? nearHoop() : farHoop();
            mote(hoop.add(jitter(hoopR() * 0.4)), jitter(0.03), 10,
                    0.04F, GOLD, PINK, -0.002F, 0.95F);
        }
        // Skipped on the punch tick so the flash is drawn at full strength once. At 0.84 per tick,
        // hitFlash falls below the 0.03 draw threshold after about 21 ticks; paneRipple at 0.88
        // takes about 28.
        if (age != punch) {
            hitFlash *= 0.84F;
            paneRipple *= 0.88F;
        }
    }

    // --- tangent math --------------------------------------------

    private static Vec3[] frame(Vec3 axis) {
        // Builds two unit vectors perpendicular to the axis. The reference switches to +X when the
        // axis is near vertical, because crossing with a parallel +Y would give a zero vector.
        Vec3 a = axis.lengthSqr() < 1.0e-9
                ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0)
                : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /**
     * Unit vector at angle a in the plane perpendicular to axis; used for ring points and spoke
     * directions.
     */
    private static Vec3 perpAt(Vec3 axis, double a) {
        Vec3[] f = frame(axis);
        return f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
    }

    // --- the hole: wide floating-slab portal ----------------------

    private void drawHoop(VertexConsumer buffer, Vec3 cam, Vec3 c,
            float open, float t) {
        // Uses the camera-canted axis, so the slabs and core disc face the viewer, while the rim
        // ring lies in the frame of that axis.
        Vec3 axis = cantedAxis(c, cam);
        Vec3[] f = frame(axis);
        float rad = hoopR() * open;
        if (rad <= 0.02F) {
            return;
        }
        // Rim tube thickness scales with the current radius, so the ring thins as it opens or
        // shuts.
        float tube = rad * 0.11F;
        float a = fade * (0.55F + 0.45F * open);
        // Glowing gold RIM — a ring of chunky links
        Vec3 prev = c.add(f[0].scale(rad));
        Vec3 lipPrev = c.add(f[0].scale(rad * 1.18));
        // Starts at angle 0 and steps to 2π, so the last segment closes the ring on the first
        // point; the lip ring is built the same way at 1.18× radius.
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            double ang = Math.PI * 2.0 / RIM_SEGMENTS * i;
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            Vec3 next = c.add(f[0].scale(cs * rad))
                    .add(f[1].scale(sn * rad));
            Vec3 lip = c.add(f[0].scale(cs * rad * 1.18))
                    .add(f[1].scale(sn * rad * 1.18));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 5,
                    GOLD, GOLD_HOT, a, a);
            // thin outer trim keeps the ring a two-tone strip
            FxGeometry.cylinder(buffer, cam, lipPrev, lip,
                    tube * 0.35F, tube * 0.35F, 4, PINK, PINK,
                    a * 0.75F, a * 0.75F);
            prev = next;
            lipPrev = lip;
        }
        // Interior: shrinking slabs receding into the gate
        for (int i = 0; i < LAMELLAE; i++) {
            // Slab radius shrinks from 0.844·rad (i = 0) to 0.22·rad (i = 4), and depth grows from
            // 0.35 to 1.55 tube widths along the negative axis.
            float k = (i + 1) / (float) LAMELLAE;
            float lr = rad * (1.0F - k * 0.78F);
            double depth = tube * (0.35 + i * 0.3);
            Vec3 at = c.subtract(axis.scale(depth));
            // translucent disc at this depth
            FxGeometry.disc(buffer, cam, at, axis, lr, 14,
                    i % 2 == 0 ? VIOLET : VIOLET_DEEP, VIOLET,
                    0.16F * a, 0.05F * a);
            // a spinning sliver, alternating direction per slab
            double spin = t * 0.07 * (i % 2 == 0 ? 1 : -1);
            // Sliver tip circles at 82% of the slab radius, turning 0.07 rad per tick, in opposite
            // directions on even and odd slabs.
            Vec3 mark = at.add(f[0].scale(Math.cos(spin) * lr * 0.82))
                    .add(f[1].scale(Math.sin(spin) * lr * 0.82));
            FxGeometry.shard(buffer, cam, at, mark, lr * 0.1F,
                    VIOLET_DEEP, PINK, 0.45F * a);
        }
        // core light just behind the mouth
        FxGeometry.disc(buffer, cam, c.subtract(axis.scale(tube * 2.6)),
                axis, rad * 0.35F, 10, GOLD_HOT, VIOLET, 0.30F * a, 0F);
    }

    // --- the arm: limb + floating plate + knuckles ----------------

    private void drawArm(VertexConsumer buffer, Vec3 cam,
            Vec3 from, Vec3 to, float thickness, boolean fist,
            int limb, int band, float alpha) {
        // Points closer than 0.05 apart draw nothing, which also hides the near arm as its segment
        // shrinks to zero.
        Vec3 axis = to.subtract(from);
        double len = axis.length();
        if (len < 0.05) {
            return;
        }
        Vec3 a = axis.normalize();
        // The elbow sits 45% along, bent sideways by 7% of the length, so the limb is two
        // cylinders that meet at an angle.
        Vec3 elbow = from.add(a.scale(len * 0.45))
                .add(perpAt(a, 0.8).scale(len * 0.07));
        // limb: two tapering segments plus three bands along it
        FxGeometry.cylinder(buffer, cam, from, elbow, thickness,
                thickness * 1.12F, 8, limb, limb, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, elbow, to, thickness * 1.12F,
                thickness * 0.82F, 8, limb, limb, alpha, alpha);
        // Three short bands, 0.06 long, at a quarter, half and three quarters of the length.
        for (int i = 1; i <= 3; i++) {
            float k = i / 4.0F;
            Vec3 at = from.add(a.scale(len * k));
            FxGeometry.cylinder(buffer, cam, at.subtract(a.scale(0.03)),
                    at.add(a.scale(0.03)), thickness * 1.25F,
                    thickness * 1.25F, 8, band, band,
                    alpha * 0.8F, alpha * 0.8F);
        }
        if (!fist) {
            return;
        }
        // hand: a faceted plate plus knuckle shards
        FxGeometry.sphereBand(buffer, cam, to, a, thickness * 1.35F,
                -1.57F, 1.57F, 3, 9, limb, band, alpha, alpha);
        // Three knuckle shards 120° apart, rotated by 0.5 rad, each reaching 1.5 thicknesses past
        // the wrist.
        for (int i = 0; i < KNUCKLES; i++) {
            double ang = Math.PI * 2.0 / KNUCKLES * i + 0.5;
            Vec3 out = perpAt(a, ang);
            FxGeometry.shard(buffer, cam, to.add(out.scale(thickness * 0.7)),
                    to.add(a.scale(thickness * 1.5))
                            .add(out.scale(thickness * 1.0)),
                    thickness * 0.34F, band, GOLD_HOT, alpha);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
            Vector3f camLeft, Vector3f camUp, float t) {
        // both holes
        float open = openness(t);
        // Both hoops share one openness value, so they open and shut together.
        if (open > 0.02F) {
            drawHoop(buffer, cam, nearHoop(), open, t);
            drawHoop(buffer, cam, farHoop(), open, t);
        }
        float u = reach(t);
        if (u > 0.01F) {
            Vec3 sh = shoulder();
            Vec3 nh = nearHoop();
            Vec3 fh = farHoop();
            Vec3 hand = handTarget();
            // The near segment runs from the shoulder toward the near hoop and shortens as u
            // grows, while the far segment grows from the far hoop toward the hand. The arm reads
            // as passing through the holes.
            Vec3 nearEnd = sh.lerp(nh, 1.0F - u);
            Vec3 farEnd = fh.lerp(hand, u);
            float th = (float) (bodyR() * 0.20);
            // If the first edgeFlow call returns false, it is retried with -1 as its fifth
            // argument.
            if (hasHands()) {
                if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, th,
                        VIOLET, GOLD, 0.8F * fade)) {
                    edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, th,
                            VIOLET, GOLD, 0.8F * fade);
                }
            } else if (u < 0.98F) {
                // Once u reaches 0.98 the near stub is dropped entirely.
                drawArm(buffer, cam, sh, nearEnd, th, false, VIOLET,
                        GOLD, 0.55F * fade);
            }
            // the strike arm: bands, plate and knuckles
            drawArm(buffer, cam, fh, farEnd, th, true, VIOLET,
                    GOLD, 0.60F * fade);
        }
        float g = guard(t);
        if (g > 0.02F) {
            drawPane(buffer, cam, camLeft, camUp, g);
        }

        // impact: expanding ring, punch spikes and a star burst
        if (hitFlash > 0.03F && landedAt != null) {
            // As k decays from 1 to 0, the ring widens from 0.5 to 2.7 body radii and the cone
            // along the hoop axis lengthens from 0.44 to 1.54 body radii. Their widths and alphas
            // fade with k.
            float k = hitFlash;
            float base = (float) bodyR();
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landedAt,
                    base * (0.5F + (1.0F - k) * 2.2F),
                    base * 0.13F, GOLD_HOT,
                    0.6F * k * fade, 26);
            FxGeometry.cylinder(buffer, cam, landedAt,
                    landedAt.add(hoopAxis().scale(bodyR() * 1.1
                            * (0.4 + (1.0F - k)))),
                    (float) (bodyR() * 0.45 * k), 0F, 7, GOLD_HOT,
                    PINK, 0.55F * k * fade, 0F);
            // knuckle spikes spreading around the strike point
            Vec3 punchAxis = hoopAxis();
            float th = (float) (bodyR() * 0.2);
            // Three spikes 120° apart spread outward from 0.75 to 2.15 arm-thicknesses as the
            // flash fades.
            for (int i = 0; i < 3; i++) {
                double ang = Math.PI * 2.0 / 3 * i + 0.5;
                Vec3 out = perpAt(punchAxis, ang);
                Vec3 on = landedAt.add(out.scale(th
                        * (0.75 + 1.4 * (1.0F - k))));
                FxGeometry.cylinder(buffer, cam,
                        on.subtract(punchAxis.scale(th * 0.35)),
                        on.add(punchAxis.scale(th
                                * (0.9 + 1.2 * (1.0F - k)))),
                        th * 0.55F * k, 0.01F, 6, GOLD_HOT, PINK,
                        0.8F * k * fade, 0F);
                FxGeometry.disc(buffer, cam, on, punchAxis,
                        th * (0.55F + 0.9F * (1.0F - k)), 10,
                        PINK, VIOLET, 0.45F * k * fade, 0F);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                    landedAt.x, landedAt.y, landedAt.z,
                    0.3F * k, 0.09F, 7, PINK, GOLD_HOT,
                    0.28F * k * fade, t * 0.22F);
        }
    }

    private void drawPane(VertexConsumer buffer, Vec3 cam,
            Vector3f camLeft, Vector3f camUp, float g) {
        Vec3 c = paneCenter();
        // The pane's normal points at the source, so its hexagon faces the caster.
        Vec3 axis = source.subtract(c);
        axis = axis.lengthSqr() < 1.0e-6
                ? new Vec3(1, 0, 0) : axis.normalize();
        Vec3[] f = frame(axis);
        // Radius is 1.25 body radii; edges are drawn at three times the base alpha, i.e.
        // 0.66·g·fade.
        float rad = (float) (bodyR() * 1.25);
        float a = 0.22F * g * fade;
        Vec3 prev = c.add(f[0].scale(rad));
        for (int i = 1; i <= PANE_SIDES; i++) {
            double ang = Math.PI * 2.0 / PANE_SIDES * i;
            Vec3 next = c.add(f[0].scale(Math.cos(ang) * rad))
                    .add(f[1].scale(Math.sin(ang) * rad));
            FxGeometry.cylinder(buffer, cam, prev, next, rad * 0.022F,
                    rad * 0.022F, 5, PANE, GOLD_HOT,
                    a * 3.0F, a * 3.0F);
            prev = next;
        }
        if (paneRipple > 0.03F) {
            // The arc's start angle sweeps one full turn as paneRipple decays from 1 toward 0, and
            // its span stays fixed.
            double sweep = (1.0F - paneRipple) * Math.PI * 2.0;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, c,
                    rad * 0.85F, rad * 0.05F, PANE,
                    0.55F * paneRipple * fade, 10,
                    sweep, sweep + 1.7278759594743864);
        }
    }

    /**
     * Dark arm pass using the same reach and endpoints as renderCore, so both layers track each
     * other.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
            Vector3f camLeft, Vector3f camUp, float t) {
        float u = reach(t);
        if (u <= 0.01F) {
            return;
        }
        Vec3 sh = shoulder();
        Vec3 nh = nearHoop();
        Vec3 fh = farHoop();
        Vec3 hand = handTarget();
        // The fog arm is 80% as thick as the lit arm (0.16 vs 0.20 body radii).
        float th = (float) (bodyR() * 0.16);
        // As in renderCore, the near stub is skipped when hasHands() is true or reach is nearly
        // complete.
        if (u < 0.98F && !hasHands()) {
            drawArm(fog, cam, sh, sh.lerp(nh, 1.0F - u), th, false,
                    LIMB, LIMB, 0.8F * fade);
        }
        drawArm(fog, cam, fh, fh.lerp(hand, u), th, true,
                LIMB, LIMB, 0.8F * fade);
    }
}
