/*
 * Stages a five-phase poison hit on one target: liquid strands arc from a source point and land, a
 * splash follows, veins spread over an ellipsoid shell fitted to the target's box, then they burst
 * and fade. The constructor randomises seven veins as chains of yaw/pitch waypoints, and every
 * vein segment, cap, bulge and fork is placed by mapping angles onto that shell through shellAt.
 * onTick picks one act per phase by age; the acts play sounds, spawn motes and puffs, strike the
 * target once, and record forks and a decaying burst energy. renderCore and renderDark read that
 * state together with the interpolated time t to build geometry.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Venoshock: strands of brew are poured onto the target, veins spread and boil
 * across its body, then burst.
 *
 * Phases (nominal ticks, rescaled to the firing duration):
 *   pour     t 4-13  strands arc from the source onto the target.
 *   wet      t 14-15 impact splash.
 *   stir     t 16-30 veins spread over the body, bulges ride along them.
 *   peak     t 31-40 burst at t 32, forks thrown off the veins.
 *   settle   t 41-50 veins drip and bubble out.
 */
final class VenoshockFx extends AbstractMoveFx {
    /**
     * Packed colour ints handed to mote, puff and the FxGeometry draw calls; CLEAR pairs are used
     * for the pour, VEIN shades for the veins, SKIN and MURK for the dark body layer.
     */
    private static final int CLEAR = -2693410;
    private static final int CLEAR_DIM = -7429734;
    private static final int VEIN = -53562;
    private static final int VEIN_HOT = -19214;
    private static final int VEIN_DEEP = -9565611;
    private static final int SKIN = -14996974;
    private static final int MURK = -15985657;
    /**
     * Tick positions on a nominal 50-tick timeline; beat rescales each one to the real duration
     * before use.
     */
    private static final int NOMINAL = 50;
    private static final int THROW_TICK = 4;
    private static final int LAND_TICK = 13;
    private static final int STIR_TICK = 16;
    private static final int BOIL_END = 30;
    private static final int PEAK_TICK = 32;
    private static final int PEAK_END = 40;
    private static final int MOVE_END = 50;
    // Budgets.
    private static final int VEINS = 7;
    /**
     * Waypoints per vein; veinAt interpolates between VEIN_POINTS - 1 spans.
     */
    private static final int VEIN_POINTS = 5;
    private static final int VEIN_SEGS = 6;
    private static final int VEIN_SIDES = 5;
    private static final int CAPS_PER_VEIN = 2;
    private static final int CAP_SEGS = 3;
    private static final int CAP_SIDES = 4;
    /**
     * Largest yaw or pitch offset, in radians, that a cap's tip may reach from its root on the
     * vein.
     */
    private static final double CAP_REACH = 0.55;
    private static final int BOILS_PER_VEIN = 2;
    /**
     * Bulges move this fraction of a vein per tick, so one pass along a vein takes about 33 ticks.
     */
    private static final float BOIL_SPEED = 0.03f;
    private static final int STRANDS = 6;
    private static final int STRAND_POINTS = 8;
    /**
     * Length of a strand's visible body as a fraction of its path, trailing behind the pour head.
     */
    private static final double STRAND_TAIL = 0.45;
    private static final int SKIN_RINGS = 2;
    private static final int SKIN_SIDES = 14;
    private static final int SKIN_MERIDIANS = 10;
    private static final int SKIN_ROWS = 5;
    /**
     * The dark skin sits just inside the vein shell (SHELL_SWELL 1.05), so veins draw above it.
     */
    private static final double SKIN_SWELL = 0.98;
    private static final int FILM_SIDES = 14;
    private static final int POUR_SEGS = 7;
    private static final double BULGE_SPAN = 0.06;
    private static final int MAX_FORKS = 10;
    private static final int FORK_LIFE = 10;
    private static final int FORK_SEGS = 2;
    /**
     * About 50 degrees, the turn applied to a fork's tangent for each of its two branches.
     */
    private static final double FORK_ANGLE = 0.8727;
    private static final double FORK_REACH = 0.45;
    private static final double SHELL_SWELL = 1.05;
    /**
     * Roughly pi/2, the pitch of the shell's top pole; drawSkin spans -POLE to +POLE.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One vein: yaw/pitch waypoints plus its own cap + boil phases. */
    private static final class Vein {
        /**
         * Waypoint angles on the shell; consecutive yaws always increase, so every vein winds the
         * body one way.
         */
        final double[] yaw = new double[VEIN_POINTS];
        final double[] pitch = new double[VEIN_POINTS];
        /**
         * Where each cap roots along the vein, as a fraction in [0.2, 0.8], with its tip offset in
         * capYaw/capPitch.
         */
        final double[] capAt = new double[CAPS_PER_VEIN];
        final double[] capYaw = new double[CAPS_PER_VEIN];
        final double[] capPitch = new double[CAPS_PER_VEIN];
        /**
         * Start offsets in [0, 1) so the two bulges of a vein do not travel in step.
         */
        final float[] boilPhase = new float[BOILS_PER_VEIN];
        /**
         * Phase offset for the vein's brightness pulse in drawVeins.
         */
        float pulse;
    }

    /** One short branch off a vein: its shell position and tangent direction. */
    private static final class Fork {
        /**
         * Root angles on the shell, a unit tangent in angle space (dYaw, dPitch), and the age it
         * was thrown, which drives its growth and removal.
         */
        double yaw;
        double pitch;
        double dYaw;
        double dPitch;
        int born;
    }

    /**
     * Built once in the constructor and only read afterwards.
     */
    private final Vein[] veins = new Vein[VEINS];
    /**
     * Live forks, capped at MAX_FORKS by forkVein and pruned by onTick.
     */
    private final List<Fork> forks = new ArrayList<>();

    /**
     * Each boundary is at least a fixed gap after the previous one, so the phases stay ordered and
     * non-empty for short durations. Example for duration 25: throw 2, land 7 (round 6.5), stir 9,
     * boilEnd 15, peak 16, peakEnd 20, moveEnd 26. Java runs these initializers after the
     * superclass constructor returns and before the vein loop below.
     */
    private final int throwTick = Math.max(2, beat(THROW_TICK));
    private final int landTick = Math.max(throwTick + 5, beat(LAND_TICK));
    private final int stirTick = Math.max(landTick + 2, beat(STIR_TICK));
    private final int boilEnd = Math.max(stirTick + 6, beat(BOIL_END));
    private final int peakTick = Math.max(boilEnd + 1, beat(PEAK_TICK));
    private final int peakEnd = Math.max(peakTick + 4, beat(PEAK_END));
    /**
     * moveEnd can exceed duration, as in the 25-tick case; settleAct therefore uses the smaller of
     * the two.
     */
    private final int moveEnd = Math.max(peakEnd + 6, beat(MOVE_END));

    /**
     * One-shot flags so each phase's opening sounds and effects fire on the first tick that
     * reaches that phase.
     */
    private boolean thrown;
    private boolean wet;
    private boolean stirred;
    private boolean peaked;
    private boolean settled;
    private float film;        // brew film over the impact point (landing -> peak)
    private float burst;       // camera-ring energy after the detonation

    VenoshockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        for (int v = 0; v < VEINS; v++) {
            Vein vein = new Vein();
            // Start yaw anywhere around the body and start pitch within plus or minus 0.65 rad.
            double yaw = rnd.nextDouble() * Math.PI * 2.0;
            double pitch = (rnd.nextDouble() - 0.5) * 1.3;
            for (int p = 0; p < VEIN_POINTS; p++) {
                vein.yaw[p] = yaw;
                // Only the stored value is clamped to plus or minus 1.2; the running pitch keeps
                // drifting, so later points can come back from the limit.
                vein.pitch[p] = clampPitch(pitch);
                // Each step adds 0.05 to 1.05 rad of yaw, so four steps sweep between 0.2 and 4.2
                // rad in total; pitch drifts up to 0.375 rad per step.
                yaw += 0.55 + (rnd.nextDouble() - 0.5) * 1.0;     // wrap the body
                pitch += (rnd.nextDouble() - 0.5) * 0.75;
            }
            for (int c = 0; c < CAPS_PER_VEIN; c++) {
                vein.capAt[c] = 0.20 + rnd.nextDouble() * 0.60;
                vein.capYaw[c] = (rnd.nextDouble() - 0.5) * 2.0 * CAP_REACH;
                vein.capPitch[c] = (rnd.nextDouble() - 0.5) * 2.0 * CAP_REACH;
            }
            for (int b = 0; b < BOILS_PER_VEIN; b++) {
                vein.boilPhase[b] = rnd.nextFloat();
            }
            vein.pulse = rnd.nextFloat() * 6.28f;
            veins[v] = vein;
        }
    }

    /** Rescales a nominal tick of the 50-tick move to this duration (never 0). */
    private int beat(int nominal) {
        // Rounds half up and never returns 0. Example: duration 25 turns nominal 13 into
        // round(6.5) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : (f > 1.0f ? 1.0f : f);
    }

    private static double clampPitch(double p) {
        return Math.max(-1.2, Math.min(1.2, p));
    }

    /**
     * Floors each half-size at 0.35 so a tiny target still gets a visible shell.
     */
    private Vec3 halfExtents() {
        return new Vec3(
                Math.max(0.35, targetBox.getXsize() * 0.5),
                Math.max(0.35, targetBox.getYsize() * 0.5),
                Math.max(0.35, targetBox.getZsize() * 0.5));
    }

    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    /** Point on the scaled body-hugging shell at (yaw, pitch), radians. */
    private Vec3 shell(double yaw, double pitch) {
        return shellAt(yaw, pitch, SHELL_SWELL);
    }

    /**
     * Maps yaw as longitude and pitch as latitude onto an ellipsoid with the target's half-extents
     * times swell; pitch +pi/2 lands on the top, pitch 0 on the horizontal ring.
     */
    private Vec3 shellAt(double yaw, double pitch, double swell) {
        Vec3 h = halfExtents().scale(swell);
        return targetCenter.add(Math.cos(pitch) * Math.cos(yaw) * h.x,
                Math.sin(pitch) * h.y,
                Math.cos(pitch) * Math.sin(yaw) * h.z);
    }

    /** Outward shell normal at (yaw, pitch), for caps/forks/spray. */
    private Vec3 shellNormal(double yaw, double pitch) {
        // Uses the radial direction from the centre to the shell point; a near-zero vector falls
        // back to dir so normalize never sees zero length.
        Vec3 out = shell(yaw, pitch).subtract(targetCenter);
        return out.lengthSqr() < 1.0e-6 ? dir : out.normalize();
    }

    /** Point along vein v at fraction k in [0,1] (piecewise yaw/pitch lerp). */
    private Vec3 veinAt(Vein v, double k) {
        // Clamping k below 1 keeps i at most VEIN_POINTS - 2, so i + 1 stays in bounds. Example: k
        // = 0.6 gives kk = 2.4, i = 2, f = 0.4, 40% of the way from point 2 to point 3.
        double kk = Math.max(0.0, Math.min(0.9999, k)) * (VEIN_POINTS - 1);
        int i = (int) kk;
        double f = kk - i;
        double yaw = v.yaw[i] + (v.yaw[i + 1] - v.yaw[i]) * f;
        double pitch = v.pitch[i] + (v.pitch[i + 1] - v.pitch[i]) * f;
        return shell(yaw, clampPitch(pitch));
    }

    /** Raw (yaw, pitch) along vein v at fraction k, for tangent quotients. */
    private double[] veinAngles(Vein v, double k) {
        // Same interpolation as veinAt but returns the angles, which forkVein and the caps need to
        // step along the shell.
        double kk = Math.max(0.0, Math.min(0.9999, k)) * (VEIN_POINTS - 1);
        int i = (int) kk;
        double f = kk - i;
        return new double[]{v.yaw[i] + (v.yaw[i + 1] - v.yaw[i]) * f,
                clampPitch(v.pitch[i] + (v.pitch[i + 1] - v.pitch[i]) * f)};
    }

    /** Where strand i lands: a spread of points along the open flank. */
    private Vec3 splashPoint(int i) {
        // Spreads strands evenly from -1 to +1: strand 0 gets -1, strand 5 gets +1.
        double spread = (i / (double) (STRANDS - 1)) * 2.0 - 1.0;
        // First clip the ray from source to centre against the slightly inflated box; if it
        // misses, impactPoint is used.
        Vec3 hit = targetBox.inflate(0.05).clip(source, targetCenter).orElse(impactPoint);
        Vec3 side = hit.add(aroundAim(0.0).scale(spread * bodyRadius() * 0.85))
                .add(0.0, targetBox.getYsize() * 0.3, 0.0);
        // Offset sideways by up to 0.85 body radii along aroundAim(0.0) and up by 0.3 of the box
        // height, then clip back toward the centre so the landing point lies on the box; a miss
        // keeps the central hit.
        return targetBox.inflate(0.05).clip(side, targetCenter).orElse(hit);
    }

    /** Strand i's path: spout to landing point, lifting and wavering in flight. */
    private Vec3 strandPath(int i, double k, float t) {
        Vec3 from = source.add(aroundAim(i * 1.07).scale(0.10));
        Vec3 to = splashPoint(i);
        Vec3 straight = from.lerp(to, k);
        // sin(k pi) is zero at both ends and 0.35 body radii at k = 0.5, so strands start and land
        // on their endpoints while arching in between.
        double lift = Math.sin(k * Math.PI) * bodyRadius() * 0.35;
        // The waver depends on t as well as k, so the strand ripples over time with amplitude
        // 0.07.
        double waver = Math.sin(k * 5.1 + t * 0.25 + i) * 0.07;
        return straight.add(0.0, lift, 0.0).add(aroundAim(i * 2.1 + k * 3.0).scale(waver));
    }

    /** Pour head fraction 0..1: the leading point of the strands along their path. */
    private float pourHead(float t) {
        // Example at duration 50: throw 4, land 13; t = 8.5 gives 4.5 / 9 = 0.5. The max(1, ...)
        // guards a zero span.
        return clamp01((t - throwTick) / (float) Math.max(1, landTick - throwTick));
    }

    /** 0..1 envelope: how far the veins have spread across the body. */
    private float spread(float t) {
        // Linear from 0 at stirTick to 1 at boilEnd and held at 1 afterwards; the max(1, ...)
        // guards a zero span.
        if (t < stirTick) {
            return 0.0f;
        }
        return clamp01((t - stirTick) / (float) Math.max(1, boilEnd - stirTick));
    }

    /** 0..1 boil amount: ramps up to the peak, eases down to 0.45 by the end
     *  of the peak, then holds at 0.3. */
    private float boilAmount(float t) {
        if (t < stirTick) {
            return 0.0f;
        }
        // Example at duration 50 (stir 16, peak 32, peakEnd 40): t = 24 gives 0.5, t = 36 gives 1
        // - 0.55 * 0.5 = 0.725, t = 40 gives 0.45, and past peakEnd the value drops straight to
        // 0.30.
        if (t <= peakTick) {
            return clamp01((t - stirTick) / (float) Math.max(1, peakTick - stirTick));
        }
        if (t <= peakEnd) {
            return 1.0f - 0.55f * clamp01((t - peakTick) / (float) Math.max(1, peakEnd - peakTick));
        }
        return 0.30f;
    }

    /** 0..1 bulge fraction along vein v for boil b at time t. */
    private float boilAt(Vein v, int b, float t) {
        // Only the fractional part is kept, so the bulge wraps from the vein's end back to its
        // start; floor keeps the result in [0, 1) even when t is before stirTick.
        float k = v.boilPhase[b] + (t - stirTick) * BOIL_SPEED;
        return k - (float) Math.floor(k);
    }

    @Override
    protected void onTick() {
        // Decay runs before the phase dispatch, so the 1.0 set by peakAct is still whole when
        // first rendered. At 0.85 per tick it falls under drawBurst's 0.03 cutoff after 22 ticks.
        burst *= 0.85f;
        // Phases by age: pour up to landTick, wet strictly between landTick and stirTick (at least
        // one tick, since stirTick is at least landTick + 2), stir through boilEnd, peak through
        // peakEnd, settle after.
        if (age <= landTick) {
            pourAct();
        } else if (age < stirTick) {
            wetAct();
        } else if (age <= boilEnd) {
            stirAct();
        } else if (age <= peakEnd) {
            peakAct();
        } else {
            settleAct();
        }
        // Film is 1 at landTick and falls linearly to 0 at peakTick, then clamps there. Example at
        // duration 50: age 22.5 gives 1 - 9.5 / 19 = 0.5.
        film = age < landTick ? 0.0f
                : Math.max(0.0f, 1.0f - (age - landTick) / (float) Math.max(1, peakTick - landTick));
        // A fork is kept while age - born is at most FORK_LIFE, so it survives 11 ticks including
        // the one it was born on.
        forks.removeIf(f -> age - f.born > FORK_LIFE);
    }

    private void pourAct() {
        braceSelf(0.45f);
        // The throw fires once, on the first pour tick at or past throwTick.
        if (!thrown && age >= throwTick) {
            thrown = true;
            thrustSelf(0.0f);
            sound(source, SoundEvents.BOTTLE_FILL, 0.55f, 0.95f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 1.4f);
        }
        // Before the throw only gathering motes appear; the early return skips the strand motes,
        // which need a valid pour head.
        if (age < throwTick) {
            gatherSelf(0.4f);
            // faint motes at the source while it gathers
            mote(source.add(jitter(0.10)), jitter(0.015), 8, 0.030f * scale,
                    CLEAR, CLEAR_DIM, 0.004f, 0.94f);
            return;
        }
        float head = pourHead(age);
        // motes riding the leading points of random strands
        for (int i = 0; i < 2; i++) {
            int s = rnd.nextInt(STRANDS);
            // Sample between 85% and 100% of the head so the motes cluster at the strands' leading
            // edge.
            mote(strandPath(s, head * (0.85 + rnd.nextDouble() * 0.15), age),
                    jitter(0.02).subtract(0.0, 0.01, 0.0), 7 + rnd.nextInt(4),
                    0.030f * scale, CLEAR, CLEAR_DIM, 0.010f, 0.95f);
        }
        // Drip sound every third tick, placed at strand 0's head.
        if (age % 3 == 0) {
            sound(strandPath(0, head, age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.28f, 1.2f + rnd.nextFloat() * 0.35f);
        }
    }

    private void wetAct() {
        // The splash burst of 12 motes plays once on the first wet tick; the drip below runs on
        // every even tick.
        if (!wet) {
            wet = true;
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.6f, 1.2f);
            sound(impactPoint, SoundEvents.BOAT_PADDLE_WATER, 0.45f, 0.85f);
            // splash spray off the body
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.06 + rnd.nextDouble() * 0.10)
                                .subtract(0.0, 0.02, 0.0), 12 + rnd.nextInt(8),
                        0.030f * scale, CLEAR, CLEAR_DIM, 0.014f, 0.95f);
            }
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0.0, -0.03, 0.0).add(jitter(0.01)),
                    10, 0.028f * scale, CLEAR, CLEAR_DIM, 0.012f, 0.95f);
        }
    }

    private void stirAct() {
        // Opening sounds of the stir phase play once.
        if (!stirred) {
            stirred = true;
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.75f, 0.5f);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.6f, 0.45f);
            sound(targetCenter, SoundEvents.SCULK_VEIN_BREAK, 0.5f, 0.7f);
        }
        float amount = boilAmount(age);
        // motes rise outward off the veins, one vein per tick in turn
        Vein v = veins[age % VEINS];
        Vec3 at = veinAt(v, rnd.nextDouble());
        mote(at, at.subtract(targetCenter).normalize().scale(0.04 + rnd.nextDouble() * 0.05),
                9 + rnd.nextInt(5), 0.042f * scale, VEIN, VEIN_DEEP,
                -0.002f, 0.94f);
        if (age % 2 == 0) {
            // Volume runs from 0.10 to 0.34 as boilAmount rises.
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f * amount + 0.10f,
                    0.7f + rnd.nextFloat() * 0.55f);
        }
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.LAVA_POP, 0.22f, 0.65f + rnd.nextFloat() * 0.4f);
            puff(onTargetBody(), new Vec3(0.0, 0.03, 0.0).add(jitter(0.012)), 20 + rnd.nextInt(8),
                    0.20f, 0.028f, MURK, 0.18f);
        }
    }

    private void peakAct() {
        // Ticks between boilEnd and peakTick only bubble; peakTick can equal boilEnd + 1, leaving
        // none.
        if (age < peakTick) {
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f,
                        0.75f + rnd.nextFloat() * 0.5f);
            }
            return;
        }
        // The burst fires once, on the first tick at or past peakTick: it strikes the target, sets
        // burst to 1, scatters 30 motes, throws 6 forks and raises 8 puffs.
        if (!peaked) {
            peaked = true;
            burst = 1.0f;
            strikeTarget(1.4f, React.WOOZY);
            traumaNear(0.75f, 30.0);
            sound(targetCenter, SoundEvents.SLIME_ATTACK, 0.85f, 0.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.6f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.8f, 1.35f);
            // the vein network bursts: motes kick outward along the veins
            for (int i = 0; i < 30; i++) {
                Vein v = veins[rnd.nextInt(VEINS)];
                Vec3 at = veinAt(v, rnd.nextDouble());
                Vec3 out = at.subtract(targetCenter).normalize();
                mote(at, out.scale(0.16 + rnd.nextDouble() * 0.26).add(0.0, 0.05, 0.0),
                        14 + rnd.nextInt(12), 0.055f * scale, rnd.nextInt(3) == 0 ? VEIN_HOT : VEIN,
                        VEIN_DEEP, 0.016f, 0.94f);
            }
            // and throws forks off random veins
            for (int i = 0; i < 6; i++) {
                // Six forks leave room for four more before MAX_FORKS blocks further throws until
                // old ones are pruned.
                forkVein(veins[rnd.nextInt(VEINS)], rnd.nextDouble());
            }
            // dark murk puffs rising off the body
            for (int i = 0; i < 8; i++) {
                puff(onTargetBody(), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        24 + rnd.nextInt(10), 0.30f, 0.042f, MURK, 0.28f);
            }
            return;
        }
        // after the burst: keep forking off the veins and bubbling
        if (age % 2 == 0) {
            // Forks requested every other tick are dropped silently while the list is full.
            forkVein(veins[rnd.nextInt(VEINS)], rnd.nextDouble());
        }
        if (age % 3 == 0) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.30f,
                    0.8f + rnd.nextFloat() * 0.6f);
        }
    }

    private void settleAct() {
        if (!settled) {
            settled = true;
            sound(targetCenter, SoundEvents.HONEY_DRINK, 0.5f, 0.65f);
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.4f, 0.85f);
        }
        if (age % 3 == 0) {
            Vein v = veins[rnd.nextInt(VEINS)];
            mote(veinAt(v, rnd.nextDouble()), new Vec3(0.0, 0.025, 0.0).add(jitter(0.01)),
                    12, 0.036f * scale, VEIN, VEIN_DEEP, -0.001f, 0.95f);
        }
        if (age % 6 == 0) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.18f, 0.6f);
        }
        // Final squish two ticks before whichever ends first, moveEnd or duration.
        if (age == Math.min(moveEnd, duration) - 2) {
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.35f, 0.55f);
        }
    }

    /** Throws a fork off vein v near fraction k, following the vein's tangent. */
    private void forkVein(Vein v, double k) {
        // At the cap the call does nothing, not even its motes.
        if (forks.size() >= MAX_FORKS) {
            return;
        }
        double[] ang = veinAngles(v, k);
        // The tangent is a central difference over plus or minus 0.05 of the vein, taken in
        // yaw/pitch space; near either end one side clamps, making the difference one-sided.
        double[] back = veinAngles(v, Math.max(0.0, k - 0.05));
        double[] on = veinAngles(v, Math.min(1.0, k + 0.05));
        double ty = on[0] - back[0], tp = on[1] - back[1];
        double len = Math.sqrt(ty * ty + tp * tp);
        Fork f = new Fork();
        f.yaw = ang[0];
        f.pitch = ang[1];
        // A zero-length tangent falls back to pure yaw so the fork still has a direction.
        f.dYaw = len < 1.0e-6 ? 1.0 : ty / len;
        f.dPitch = len < 1.0e-6 ? 0.0 : tp / len;
        f.born = age;
        forks.add(f);
        Vec3 at = shell(ang[0], ang[1]);
        Vec3 out = shellNormal(ang[0], ang[1]);
        for (int i = 0; i < 3; i++) {
            mote(at, out.scale(0.06 + rnd.nextDouble() * 0.10).add(jitter(0.04)),
                    10, 0.038f * scale, VEIN_HOT, VEIN, 0.006f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn in this order: strands, veins, bulges, forks, then the burst dome and ring.
        drawStrands(buffer, cam, camLeft, camUp, t);
        drawVeins(buffer, cam, t);
        drawBulges(buffer, cam, t);
        drawForks(buffer, cam, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
    }

    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Strands show from throwTick until two ticks after landing.
        if (t < throwTick || t > landTick + 2) {
            return;
        }
        float head = pourHead(t);
        // Full alpha until landTick, then a two-tick fade: landTick + 1 gives 0.5, landTick + 2
        // gives 0.
        float a = (t <= landTick ? 1.0f : Math.max(0.0f, 1.0f - (t - landTick) / 2.0f)) * fade;
        if (a <= 0.02f) {
            return;
        }
        for (int i = 0; i < STRANDS; i++) {
            // The tail trails STRAND_TAIL behind the head, clamped at the spout; early in the pour
            // the whole strand is shorter than 0.45.
            double from = Math.max(0.0, head - STRAND_TAIL);
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (int p = 0; p < STRAND_POINTS; p++) {
                // Eight samples spaced evenly from tail to head make the ribbon's spine.
                double k = from + (head - from) * (p / (double) (STRAND_POINTS - 1));
                pts[p] = strandPath(i, k, t);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.030f * scale, 0.060f * scale,
                    CLEAR_DIM, CLEAR, 0.0f, 0.32f * a);
        }
    }

    private void drawVeins(VertexConsumer buffer, Vec3 cam, float t) {
        float sp = spread(t);
        if (sp <= 0.01f) {
            return;
        }
        float hot = boilAmount(t);
        float w = (float) (bodyRadius() * 0.055);
        for (Vein v : veins) {
            // Pulse swings between 0.3 and 1.0 per vein, offset by the vein's own phase.
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.34 + v.pulse);
            float a = (0.55f + 0.45f * hot) * pulse * fade;
            if (a <= 0.02f) {
                continue;
            }
            // Veins grow outward from their midpoint: the visible span is [0.5 - 0.5 sp, 0.5 + 0.5
            // sp]. Example: sp = 0.5 covers 0.25 to 0.75 with six segments of 1/12 each.
            Vec3 prev = veinAt(v, 0.5 - 0.5 * sp);
            for (int s = 1; s <= VEIN_SEGS; s++) {
                double k = (0.5 - 0.5 * sp) + sp * (s / (double) VEIN_SEGS);
                Vec3 next = veinAt(v, k);
                // Full width at the vein's midpoint, down to 65% at the ends.
                float taper = 1.0f - (float) Math.abs(k - 0.5) * 0.7f;
                FxGeometry.cylinder(buffer, cam, prev, next, w * taper, w * taper, VEIN_SIDES,
                        VEIN_DEEP, VEIN, a * 0.55f, a);
                prev = next;
            }
            if (sp < 0.35f) {
                continue;     // caps only sprout once the vein has spread far enough
            }
            for (int c = 0; c < CAPS_PER_VEIN; c++) {
                // A cap appears only once its root lies inside the currently visible span.
                if (v.capAt[c] > 0.5 + 0.5 * sp || v.capAt[c] < 0.5 - 0.5 * sp) {
                    continue;
                }
                double[] ang = veinAngles(v, v.capAt[c]);
                // Caps grow from zero length at sp = 0.35 to full reach at sp = 1.
                float grow = clamp01((sp - 0.35f) / 0.65f);
                Vec3 capPrev = shell(ang[0], ang[1]);
                for (int s = 1; s <= CAP_SEGS; s++) {
                    double k = (s / (double) CAP_SEGS) * grow;
                    Vec3 next = shell(ang[0] + v.capYaw[c] * k, clampPitch(ang[1] + v.capPitch[c] * k));
                    // Each segment narrows, ending at about a tenth of its root width at the tip.
                    FxGeometry.cylinder(buffer, cam, capPrev, next,
                            w * 0.4f * (1.0f - (float) k * 0.8f), w * 0.4f * (1.0f - (float) k * 0.9f),
                            CAP_SIDES, VEIN, VEIN_DEEP, a * 0.65f, a * 0.15f);
                    capPrev = next;
                }
            }
        }
    }

    private void drawBulges(VertexConsumer buffer, Vec3 cam, float t) {
        float hot = boilAmount(t);
        // Skipped until the boil exceeds 0.05, which happens shortly after stirTick.
        if (hot <= 0.05f) {
            return;
        }
        float sp = spread(t);
        float w = (float) (bodyRadius() * 0.055);
        for (Vein v : veins) {
            for (int b = 0; b < BOILS_PER_VEIN; b++) {
                float k = boilAt(v, b, t);
                // Bulges outside the visible span are hidden, so they appear to travel only along
                // veins already drawn.
                if (k > 0.5f + 0.5f * sp || k < 0.5f - 0.5f * sp) {
                    continue;
                }
                // The swell peaks at the vein's middle; at full boil the bulge's core is 2.6 times
                // the vein width.
                float swell = (float) Math.sin(k * Math.PI) * hot;
                float fat = w * (1.0f + 1.6f * swell);
                float a = 0.9f * hot * fade;
                // Five samples span plus or minus 0.12 of the vein; near the ends veinAt clamps
                // them, so the end segments collapse.
                Vec3 p0 = veinAt(v, k - BULGE_SPAN * 2.0);
                Vec3 p1 = veinAt(v, k - BULGE_SPAN);
                Vec3 p2 = veinAt(v, k);
                Vec3 p3 = veinAt(v, k + BULGE_SPAN);
                Vec3 p4 = veinAt(v, k + BULGE_SPAN * 2.0);
                FxGeometry.cylinder(buffer, cam, p0, p1, w, fat * 0.7f, VEIN_SIDES, VEIN, VEIN_HOT, a * 0.5f, a * 0.8f);
                FxGeometry.cylinder(buffer, cam, p1, p2, fat * 0.7f, fat, VEIN_SIDES, VEIN_HOT, VEIN_HOT, a * 0.8f, a);
                FxGeometry.cylinder(buffer, cam, p2, p3, fat, fat * 0.7f, VEIN_SIDES, VEIN_HOT, VEIN_HOT, a, a * 0.8f);
                FxGeometry.cylinder(buffer, cam, p3, p4, fat * 0.7f, w, VEIN_SIDES, VEIN_HOT, VEIN, a * 0.8f, a * 0.5f);
            }
        }
    }

    private void drawForks(VertexConsumer buffer, Vec3 cam, float t) {
        float w = (float) (bodyRadius() * 0.055);
        for (Fork f : forks) {
            // Uses interpolated t rather than age, so forks pruned in onTick and any sampled
            // outside their life are skipped here too.
            float life = (t - f.born) / (float) FORK_LIFE;
            if (life < 0.0f || life > 1.0f) {
                continue;
            }
            // Branches reach full length once life reaches about 0.45, while alpha falls to 0.25
            // at life 1.
            float grow = clamp01(life * 2.2f);
            float a = (1.0f - life * 0.75f) * fade;
            for (int side = -1; side <= 1; side += 2) {
                double ang = FORK_ANGLE * side;
                // Rotates the unit tangent by plus or minus FORK_ANGLE in the yaw/pitch plane,
                // giving two branches that splay off either side of the vein's direction.
                double ry = f.dYaw * Math.cos(ang) - f.dPitch * Math.sin(ang);
                double rp = f.dYaw * Math.sin(ang) + f.dPitch * Math.cos(ang);
                Vec3 prev = shell(f.yaw, f.pitch);
                for (int s = 1; s <= FORK_SEGS; s++) {
                    double k = (s / (double) FORK_SEGS) * FORK_REACH * grow;
                    Vec3 next = shell(f.yaw + ry * k, clampPitch(f.pitch + rp * k));
                    FxGeometry.cylinder(buffer, cam, prev, next, w * 0.5f, w * 0.5f * (1.0f - (float) (s / (double) FORK_SEGS) * 0.5f),
                            CAP_SIDES, VEIN_HOT, VEIN, a * 0.85f, a * 0.35f);
                    prev = next;
                }
            }
        }
    }

    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f) {
            return;
        }
        // an expanding shock dome over the body, plus the camera ring
        float r = (float) (bodyRadius() * (1.0 + (1.0f - burst) * 1.5));
        // Starts the band at the latitude where the sphere meets the box's bottom, clamped at -1
        // for asin, so the dome rests on the floor of the box and rises to the top pole.
        float latFrom = (float) Math.asin(Math.max(-1.0, (targetBox.minY - targetCenter.y) / r));
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r, latFrom, POLE,
                SKIN_RINGS, SKIN_SIDES, VEIN_DEEP, VEIN, 0.30f * burst * fade, 0.18f * burst * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * 1.1f,
                0.14f * scale, VEIN_HOT, 0.45f * burst * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawPour(fog, cam, t);
        if (film > 0.02f) {
            // brew film spread over the impact point
            Vec3 n = dir.scale(-1.0);
            FxGeometry.disc(fog, cam, impactPoint.add(n.scale(0.04)), n,
                    (float) (bodyRadius() * 0.85), FILM_SIDES, CLEAR_DIM, CLEAR,
                    0.22f * film * fade, 0.05f * film * fade);
        }
        float sp = spread(t);
        // The skin layer waits until the veins have spread past 5%.
        if (sp <= 0.05f) {
            return;
        }
        drawSkin(fog, cam, sp);
    }

    /** The pour as a dark body: tapered tubes along the same paths as the
     *  ribbon strands. */
    private void drawPour(VertexConsumer fog, Vec3 cam, float t) {
        if (t < throwTick || t > landTick + 2) {
            return;
        }
        float head = pourHead(t);
        float a = (t <= landTick ? 1.0f : Math.max(0.0f, 1.0f - (t - landTick) / 2.0f)) * fade;
        if (a <= 0.02f) {
            return;
        }
        // Tubes taper from 0.055 body radii at the tail to 0.020 at the head.
        float r0 = (float) (bodyRadius() * 0.055);
        float r1 = (float) (bodyRadius() * 0.020);
        for (int i = 0; i < STRANDS; i++) {
            double from = Math.max(0.0, head - STRAND_TAIL);
            Vec3 prev = strandPath(i, from, t);
            for (int s = 1; s <= POUR_SEGS; s++) {
                // k0 and k1 bound the segment on the tail-to-head span, so each tube end takes its
                // radius from the taper at that point.
                float k0 = (s - 1) / (float) POUR_SEGS;
                float k1 = s / (float) POUR_SEGS;
                Vec3 next = strandPath(i, from + (head - from) * k1, t);
                FxGeometry.cylinder(fog, cam, prev, next, r0 + (r1 - r0) * k0,
                        r0 + (r1 - r0) * k1, 5, CLEAR_DIM, CLEAR, 0.55f * a * (1.0f - k0 * 0.5f), 0.25f * a);
                prev = next;
            }
        }
    }

    private void drawSkin(VertexConsumer fog, Vec3 cam, float sp) {
        // Skin opacity follows the vein spread, so it fades in during the stir phase.
        float a = sp * fade;
        // Ten meridians by five rows give 50 quads covering the whole ellipsoid from bottom pole
        // to top pole.
        for (int i = 0; i < SKIN_MERIDIANS; i++) {
            double y0 = (Math.PI * 2.0 / SKIN_MERIDIANS) * i;
            double y1 = (Math.PI * 2.0 / SKIN_MERIDIANS) * (i + 1);
            for (int j = 0; j < SKIN_ROWS; j++) {
                double p0 = -POLE + 2.0 * POLE * (j / (double) SKIN_ROWS);
                double p1 = -POLE + 2.0 * POLE * ((j + 1) / (double) SKIN_ROWS);
                float k0 = j / (float) SKIN_ROWS;
                float k1 = (j + 1) / (float) SKIN_ROWS;
                // MURK at the bottom shading to SKIN at the top
                int c0 = FxGeometry.lerpColor(MURK, SKIN, k0);
                int c1 = FxGeometry.lerpColor(MURK, SKIN, k1);
                // Alpha falls from 0.26 at the bottom to 0.16 at the top, scaled by spread and
                // fade.
                float a0 = (0.26f - 0.10f * k0) * a;
                float a1 = (0.26f - 0.10f * k1) * a;
                Vec3 q00 = shellAt(y0, p0, SKIN_SWELL);
                Vec3 q10 = shellAt(y1, p0, SKIN_SWELL);
                Vec3 q11 = shellAt(y1, p1, SKIN_SWELL);
                Vec3 q01 = shellAt(y0, p1, SKIN_SWELL);
                FxGeometry.quadShaded(fog, cam,
                        q00.x, q00.y, q00.z, c0, a0,
                        q10.x, q10.y, q10.z, c0, a0,
                        q11.x, q11.y, q11.z, c1, a1,
                        q01.x, q01.y, q01.z, c1, a1);
            }
        }
    }
}
