package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Tail Glow" self-FX: the ground around the user darkens, three surges of
 * light step a shell of rings out around the body and push the dark back in
 * bands, and a final burn sends motes and drifting sparks off the lit body.
 * The per-(seat, rung) hide radius comes from a body-volume ray cast
 * ({@link BodyVolume.Shape#extent}), falling back to a swelled clearance
 * shell around the pose-aware target box.
 */
final class TailGlowFx extends AbstractSelfFx {
    private static final int DRONE = 0xFFB9E23A; // motes, shell rungs, lit bed
    private static final int LIME = 0xFFD9F78E; // mote accents
    private static final int PALE = 0xFFF6FFE8; // surge sparks, rings, crown disc
    private static final int CHITIN = 0xFF4E6B18; // shell bridges
    private static final int NIGHT = 0xFF141A0E; // dark ground bands

    // INTENT: timings on a 44-tick nominal duration, rescaled by beat():
    private static final int NOMINAL = 44;
    private static final int DIM_N = 10;             // the dark gathers
    private static final int[] SURGE_N = {14, 22, 31}; // lights 1-3
    private static final int BURN_N = 36;            // the burn starts
    private static final int SURGE_RISE = 3;         // minimum gap between consecutive surges (plus one)
    private static final float RING_TICKS = 6f;      // ticks a surge's wave takes to travel out

    private static final int SEATS = 5;              // ray columns around the body
    private static final int RUNGS = 6;              // vertical rungs
    private static final double[] STEP_CLEAR = {0.07, 0.13, 0.21}; // light 1/2/3 shell clearance as a fraction of body height
    private static final double[] STEP_ALPHA = {0.26, 0.42, 0.62}; // shell alpha per lit step
    private static final double HIDE_MIN = 0.45, HIDE_MAX = 1.35; // clamp of a measured hide radius, as a fraction of the clearance
    private static final int RAYS = SEATS * RUNGS;   // measured hide shell: distance per (seat, rung) entry
    private static final double BED_OUT = 3.0;       // outer rim of the dark, in half-widths
    private static final int BED_SEGS = 20, BED_BANDS = 3;
    private static final double BED_LIFT = 0.04;
    private static final int DRIFT = 22;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int dimEnd;
    private final int[] surgeTick = new int[SURGE_N.length];
    private final int burnStart;

    // INTENT: frame state memoized per instant t.
    private float memoT = -1;
    private AABB memoBox; private double memoHalfX, memoHalfZ, memoFloor;
    private final double[] hideR = new double[RAYS]; // the measured hide shell, per (seat, rung)
    private int measuredTick = -1;
    private final double[] castNormal = new double[3]; // BodyVolume.extent's out-param, reused scratch
    private int steps;      // 0..3: lights achieved
    private float dark;     // 0..1: how far the ground has darkened
    private float flash;    // surge light pops

    TailGlowFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.dimEnd = Math.max(4, beat(DIM_N));
        int n = dimEnd; // guarantees the first surge comes after the dim
        for (int i = 0; i < SURGE_N.length; i++) {
            // Each surge lands at least SURGE_RISE + 1 ticks after the previous one (or after
            // dimEnd), even when the rescaled timing would bunch them; on a short duration this
            // can push surges past the nominal spacing.
            n = Math.max(n + SURGE_RISE + 1, beat(SURGE_N[i]));
            this.surgeTick[i] = n;
        }
        // the burn follows the last surge and leaves at least 3 ticks before the end
        this.burnStart = Math.min(duration - 3, Math.max(n + 2, beat(BURN_N)));
    }

    /**
     * Rescales a nominal tick to the real duration, never below 1; e.g. with duration 22, beat(10)
     * = round(10 * 22 / 44) = 5.
     */
    private int beat(int nominalN) { return Math.max(1, Math.round(nominalN * duration / (float) NOMINAL)); }
    private static float clamp01(float x) { return x < 0 ? 0 : Math.min(1, x); }
    private static float ease(float k) { float e = clamp01(k); return e * e * (3 - 2 * e); } // smoothstep

    // INTENT: one frame per instant for everything geometric: the posed
    // target box (or the body box), its half-widths, and the ground under it.
    private void frameAt(float t) {
        // Memo key is the exact float instant; render calls with fractional t and tick calls with
        // integer age each recompute when they alternate.
        if (t == memoT) return;
        memoT = t;
        AABB boxT = posedTargetBox();
        memoBox = boxT != null ? boxT : body();
        // Half-widths are floored at 0.2 so rings and bands keep a visible size around a very thin
        // box.
        memoHalfX = Math.max(0.2, memoBox.getXsize() * 0.5);
        memoHalfZ = Math.max(0.2, memoBox.getZsize() * 0.5);
        memoFloor = groundAt(memoBox.getCenter().x, memoBox.getCenter().z).y;
    }
    private AABB drawn(float t) { frameAt(t); return memoBox; }
    /**
     * Base sits on whichever is higher, the ground or the box bottom, so a box sunk into the floor
     * does not draw rings below ground.
     */
    private double baseY(float t) { frameAt(t); return Math.max(memoFloor, memoBox.minY); }
    /**
     * Height is floored at 0.5 so rung spacing and clearances stay nonzero for a flat box.
     */
    private double spanY(float t) { frameAt(t); return Math.max(0.5, memoBox.maxY - baseY(t)); }
    private double halfSpan(float t) { frameAt(t); return Math.max(memoHalfX, memoHalfZ); }

    // INTENT: SEATS evenly spaced, offset so no seat points straight along an axis.
    private static double seatAngle(int s) { return 2 * Math.PI / SEATS * s + 0.19; }
    /**
     * Rungs sit at the centres of equal height slices, e.g. with six rungs rung 0 is at 1/12 and
     * rung 5 at 11/12, never on the very base or top.
     */
    private static double rungK(int r) { return (r + 0.5) / (double) RUNGS; }

    // INTENT: the shell's clearance at instant t: half of the first light's
    // before any surge, then the clearance of the latest light reached.
    private double stepClear(float t) {
        if (steps <= 0) return spanY(t) * STEP_CLEAR[0] * 0.5;
        // Steps above the table length reuse the last clearance; e.g. steps 2 with a body height
        // of 2.0 gives 2.0 * 0.13 = 0.26.
        return spanY(t) * STEP_CLEAR[Math.min(steps, STEP_CLEAR.length) - 1];
    }
    // INTENT: the hide shell, measured once per tick per (seat, rung) by a
    // ray through the body volume and clamped to HIDE_MIN..HIDE_MAX of the
    // clearance; without a hit the swelled clearance shell is kept.
    private void measureProfile() {
        // Keyed on the tick, not on t, so render frames between ticks reuse the last measurement.
        if (measuredTick == age) return;
        measuredTick = age;
        // Frames at the tick instant so the geometry below matches the measured tick, not the
        // latest render instant.
        frameAt(age);
        BodyVolume.Shape shape = bodyShape();
        double clear = halfSpan(age) + spanY(age) * STEP_CLEAR[0];
        double lo = clear * HIDE_MIN, hi = clear * HIDE_MAX;
        Vec3 c = memoBox.getCenter();
        double y0 = baseY(age), sy = spanY(age);
        for (int s = 0; s < SEATS; s++) {
            double a = seatAngle(s), dx = Math.cos(a), dz = Math.sin(a);
            for (int r = 0; r < RUNGS; r++) {
                double k = rungK(r);
                int i = s * RUNGS + r;
                // The default bulges toward mid-height: sin(pi * k) peaks at k = 0.5, giving up to
                // 1.22 times the clearance.
                hideR[i] = clear * (1 + 0.22 * Math.sin(Math.PI * k));
                if (shape != null) {
                    double d = shape.extent(c.x, y0 + sy * k, c.z, dx, 0, dz, castNormal);
                    // Only a positive hit replaces the default, and it is clamped to 0.45..1.35 of
                    // clear; e.g. with clear 1.0 a hit of 2.0 becomes 1.35.
                    if (d > 0) hideR[i] = Math.max(lo, Math.min(hi, d));
                }
            }
        }
    }
    // INTENT: a rung's hide radius = the seat average at that height, so the
    // shell stays round in every pose.
    private double profileRound(int rung) {
        measureProfile();
        double sum = 0;
        // Entries are laid out seat-major, so seat s, rung r lives at s * RUNGS + r.
        for (int s = 0; s < SEATS; s++) sum += hideR[s * RUNGS + rung];
        return sum / SEATS;
    }

    // INTENT: the cleared fraction 0..1. Each surge's wave eases its
    // [i/3,(i+1)/3] band out over RING_TICKS, after which the band stays cleared.
    private float cleared(float t) {
        float best = 0;
        for (int i = 0; i < surgeTick.length; i++) {
            // Surge ticks increase, so the first future surge ends the scan.
            if (t < surgeTick[i]) break;
            float run = clamp01((t - surgeTick[i]) / RING_TICKS);
            float reach = (i + 1) / (float) surgeTick.length,
                  from = i / (float) surgeTick.length;
            // Each band eases from its own start; e.g. one tick into the second surge (of three),
            // run = 1/6 and the fraction sits just above 1/3.
            best = Math.max(best, from + (reach - from) * ease(run));
        }
        return best;
    }
    // INTENT: the travelling wave of the newest surge at instant t, as its
    // cleared fraction, or -1 when no wave is travelling.
    private float ringAt(float t) {
        for (int i = surgeTick.length - 1; i >= 0; i--) {
            if (t < surgeTick[i]) continue;
            // A wave counts as travelling through t == surgeTick + RING_TICKS inclusive; only the
            // newest surge is checked, so an older wave still moving is not reported.
            return t - surgeTick[i] <= RING_TICKS ? cleared(t) : -1;
        }
        return -1;
    }
    @Override
    protected void onTick() {
        frameAt(age);
        measureProfile();
        if (age == 1) {
            // The channel lasts until just before the burn, but never under 10 ticks.
            channelSelf(Math.max(10f, burnStart - 1f));
            sound(center(), SoundEvents.BEACON_DEACTIVATE, 0.45f, 0.90f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.30f, 0.70f);
        }
        // dimEnd is at least 4, so the divide is safe; dark then holds at 1 for the rest of the
        // effect.
        if (age <= dimEnd) dark = ease(age / (float) dimEnd);

        // INTENT: the dim: motes pulled inward onto the body.
        if (age <= dimEnd) dimAct();

        // INTENT: the three surges.
        for (int i = 0; i < surgeTick.length; i++) {
            if (age == surgeTick[i]) surge(i);
        }
        // INTENT: between the dim and the burn, a sparse rising mote.
        if (age > dimEnd && age < burnStart) holdAct();
        // INTENT: the burn: a beacon cue at its start and rising motes.
        if (age >= burnStart) burnAct();

        // The flash decays by 20% per tick, e.g. 1.0 falls below the 0.03 shell cutoff after 16
        // ticks.
        flash *= 0.80f;
    }

    // INTENT: motes spawned around the body pull inward to a point on it;
    // a bell every 5 ticks drops in pitch as the dark deepens.
    private void dimAct() {
        if (age % 5 == 0) {
            // Pitch falls from 1.25 toward 0.70 as dark reaches 1; the 0.6 floor is never reached
            // from this range.
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f,
                    Math.max(0.6f, 1.25f - dark * 0.55f));
        }
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Spawn radius is 1.4 to 2.9 half-widths.
            double r = halfSpan(age) * (1.4 + rnd.nextDouble() * 3.0 * 0.5);
            Vec3 at = new Vec3(memoBox.getCenter().x + Math.cos(a) * r,
                    baseY(age) + rnd.nextDouble() * spanY(age),
                    memoBox.getCenter().z + Math.sin(a) * r);
            Vec3 home = onBody();
            Vec3 to = home.subtract(at);
            // Skips a mote whose spawn point coincides with its target, since normalizing a zero
            // vector would be undefined.
            if (to.lengthSqr() < 1.0e-6) continue;
            double sp = 0.12 + rnd.nextDouble() * 0.06;
            // lifetime roughly matches the travel time to the body, clamped
            int life = Math.max(3, Math.min(24, (int) (to.length() / sp)));
            mote(at, to.normalize().scale(sp), life, 0.04f * scale,
                    LIME, DRONE, 0, 1);
        }
    }

    // INTENT: a surge steps the shell out, pops the flash, plays its cues,
    // shakes nearby cameras and throws a burst of motes off the shell.
    private void surge(int i) {
        // Set before the motes below so stepClear already uses this surge's clearance.
        steps = i + 1;
        flash = 1;
        float pitch = 1.05f + i * 0.28f;
        sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.52f + i * 0.12f, pitch);
        traumaNear(0.04f + 0.03f * i, 16);
        // INTENT: an extra accent per surge; the third gets the loudest pair.
        if (i == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.34f, pitch + 0.15f);
        } else if (i == 1) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.44f, pitch + 0.15f);
        } else {
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.68f, 1.70f);
            sound(center(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.55f, 1.80f);
        }

        Vec3 c = drawn(age).getCenter();
        double y0 = baseY(age), sy = spanY(age);

        // INTENT: motes on the measured shell at random heights, flying
        // outward and slightly up; later surges throw more and faster.
        int n = 12 + i * 8;
        for (int k = 0; k < n; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double ly = rnd.nextDouble();
            // ly * RUNGS can reach 6 only at ly = 1, so the rung index is capped at RUNGS - 1.
            double r = profileRound((int) Math.min(RUNGS - 1.0, ly * RUNGS)) + stepClear(age);
            Vec3 at = new Vec3(c.x + Math.cos(a) * r, y0 + sy * ly, c.z + Math.sin(a) * r);
            Vec3 out = new Vec3(Math.cos(a), 0.35, Math.sin(a)).normalize();
            mote(at, out.scale((0.07 + rnd.nextDouble() * 0.06) + i * 0.02),
                    14 + rnd.nextInt(8), 0.044f * scale, PALE, LIME, 0, 0.94f);
        }
    }

    // INTENT: every other tick after the first surge, one mote rises off the body.
    private void holdAct() {
        // Checking steps keeps the hold quiet until the first surge has fired.
        if (age % 2 == 0 && steps > 0) {
            mote(onBody(), new Vec3(0, 0.022 + rnd.nextDouble() * 0.016, 0).add(jitter(0.010)),
                    12 + rnd.nextInt(6), 0.038f * scale, LIME, DRONE, 0, 0.96f);
        }
    }

    // INTENT: the burn: a beacon cue at its start, then a rising mote every third tick.
    private void burnAct() {
        if (age == burnStart) sound(center(), SoundEvents.BEACON_ACTIVATE, 0.38f, 1.40f);
        if (age % 3 == 0) {
            mote(onBody(), new Vec3(0, 0.020 + rnd.nextDouble() * 0.014, 0).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.036f * scale, PALE, LIME, 0, 0.96f);
        }
    }

    // INTENT: the ring shell, the travelling wave ring, the lit bed, and the
    // drifting sparks around the burn.
    @Override
    protected void renderCore(VertexConsumer geo, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawShell(geo, cam, t);
        drawRing(geo, cam, t);
        drawLitBed(geo, cam, t);
        drawDrift(geo, cam, left, up, t);
    }

    // INTENT: the dark: BED_BANDS ground bands from just outside the body out
    // to BED_OUT half-widths, each cut back by the cleared() fraction and
    // skipped once fully cleared; outer bands are drawn more opaque.
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float a = 0.52f * dark * fade;
        if (a <= 0.02f) return;
        frameAt(t);
        Vec3 c = memoBox.getCenter();
        double inR = halfSpan(t) * 1.05;
        double outR = halfSpan(t) * BED_OUT;
        float horizon = cleared(t);
        double seg = Math.PI * 2 / BED_SEGS;
        for (int b = 0; b < BED_BANDS; b++) {
            double k0 = b / (double) BED_BANDS, k1 = (b + 1) / (double) BED_BANDS;
            // A band whose outer edge the wave has passed is skipped entirely; a band the wave is
            // inside starts at the horizon.
            if (k1 <= horizon) continue; // fully cleared band
            double r0 = inR + (outR - inR) * Math.max(k0, horizon),
                   r1 = inR + (outR - inR) * k1;
            float mid = (float) ((r0 + r1) * 0.5);
            float ring = (float) (r1 - r0);
            // Bands thinner than 0.02 are skipped to avoid degenerate arcs.
            if (ring <= 0.02f) continue;
            for (int i = 0; i < BED_SEGS; i++) {
                double a0 = seg * i, am = a0 + seg * 0.5;
                double x = c.x + Math.cos(am) * mid, z = c.z + Math.sin(am) * mid;
                // The dark sits at half the lift, under the lit bed (1.5x) and the wave ring (1x),
                // so the three layers stack without z-fighting.
                double y = surfaceUnder(x, z, memoFloor) + BED_LIFT * 0.5;
                FxGeometry.ringArc(fog, cam, c.x, y, c.z, mid, ring, a0, a0 + seg, NIGHT,
                        a * (0.60f + 0.40f * (float) k0), 2);
            }
        }
    }

    // INTENT: the shell: one horizontal ring per rung at the hide radius plus
    // the current clearance, bridged by faint cylinders, with a disc above
    // the top of the body.
    private void drawShell(VertexConsumer geo, Vec3 cam, float t) {
        // The shell appears only after a surge, or while a leftover flash is still visible.
        if (steps <= 0 && flash <= 0.03f) return;
        // With steps 0 the index clamps to 0, so a flash-only shell uses the first step's alpha.
        float lvl = (float) STEP_ALPHA[Math.max(0, Math.min(steps, STEP_ALPHA.length) - 1)];
        float a = (lvl + 0.3f * flash) * fade;
        if (a <= 0.02f) return;
        Vec3 c = drawn(t).getCenter();
        double y0 = baseY(t), sy = spanY(t);
        // A full flash pushes the shell out by 35% of the clearance.
        double clear = stepClear(t) * (1 + 0.35 * flash); // the flash pushes the shell out briefly
        // prev holds the rung below, so bridges connect each rung to the next one up.
        Vec3 prev = null; float prevR = 0;
        for (int r = 0; r < RUNGS; r++) {
            double k = rungK(r);
            float rr = (float) (profileRound(r) + clear);
            Vec3 at = new Vec3(c.x, y0 + sy * k, c.z);
            // INTENT: ring color grades from DRONE at the bottom to PALE at the top.
            FxGeometry.ringDir(geo, cam, at.x, at.y, at.z, UP, rr,
                    (float) (sy * 0.045), FxGeometry.lerpColor(DRONE, PALE, (float) k), a, 20);
            if (prev != null) {
                FxGeometry.cylinder(geo, cam, prev, at, prevR, rr, 16, CHITIN, DRONE,
                        a * 0.10f, a * 0.14f);
            }
            prev = at; prevR = rr;
        }
        // INTENT: a disc just above the top rung, sized with the top rung's radius.
        FxGeometry.disc(geo, cam, new Vec3(c.x, y0 + sy * 1.02, c.z), UP,
                (float) (profileRound(RUNGS - 1) * 0.85), 18, PALE, LIME,
                a * 0.55f, 0);
    }

    // INTENT: while a surge's wave travels, a bright ground ring marks its
    // leading edge, fading as it goes out.
    private void drawRing(VertexConsumer geo, Vec3 cam, float t) {
        float k = ringAt(t);
        if (k < 0) return;
        frameAt(t);
        Vec3 c = memoBox.getCenter();
        double inR = halfSpan(t) * 1.05, outR = halfSpan(t) * BED_OUT;
        // The ring radius uses the same inR..outR mapping as the dark bands, so it sits on the
        // cleared edge.
        double mid = inR + (outR - inR) * k;
        // Alpha falls from 0.55 at the body to 0.30 at the rim.
        float a = (0.55f - 0.25f * k) * fade;
        double seg = Math.PI * 2 / BED_SEGS;
        for (int i = 0; i < BED_SEGS; i++) {
            double a0 = seg * i, am = a0 + seg * 0.5;
            double x = c.x + Math.cos(am) * mid, z = c.z + Math.sin(am) * mid;
            double y = surfaceUnder(x, z, memoFloor) + BED_LIFT;
            FxGeometry.ringArc(geo, cam, c.x, y, c.z, (float) mid,
                    (float) (halfSpan(t) * 0.30), a0, a0 + seg, PALE, a, 2);
        }
    }

    private void drawLitBed(VertexConsumer geo, Vec3 cam, float t) {
        float horizon = cleared(t);
        if (horizon <= 0.02f) return;
        float a = 0.20f * horizon * fade;
        if (a <= 0.02f) return;
        frameAt(t);
        Vec3 c = memoBox.getCenter();
        double inR = halfSpan(t) * 1.05, outR = halfSpan(t) * BED_OUT;
        // Matches ringAt's mid only while a wave travels; after that it marks the last reached
        // edge.
        double outer = inR + (outR - inR) * horizon; // the wave's leading edge (= ringAt's mid)
        float mid = (float) ((inR + outer) * 0.5), ring = (float) (outer - inR);
        if (ring <= 0.02f) return;
        double seg = Math.PI * 2 / BED_SEGS;
        for (int i = 0; i < BED_SEGS; i++) {
            double a0 = seg * i, am = a0 + seg * 0.5;
            double x = c.x + Math.cos(am) * mid, z = c.z + Math.sin(am) * mid;
            double y = surfaceUnder(x, z, memoFloor) + BED_LIFT * 1.5;
            FxGeometry.ringArc(geo, cam, c.x, y, c.z, mid, ring, a0, a0 + seg, DRONE, a, 2);
        }
    }

    private void drawDrift(VertexConsumer geo, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Sparks fade in from four ticks before the burn over 8 ticks.
        if (t < burnStart - 4) return;
        float in = clamp01((t - (burnStart - 4)) / 8f);
        float a = 0.70f * in * fade;
        if (a <= 0.02f) return;
        Vec3 c = drawn(t).getCenter();
        double y0 = baseY(t), sy = spanY(t), r0 = halfSpan(t);
        for (int i = 0; i < DRIFT; i++) {
            // INTENT: per-spark spin rate, height, radius and phase so the
            // group never holds one formation.
            double spin = 0.030 + (i % 7) * 0.008;
            // 2.399 radians, near the golden angle, spreads sparks around the circle without
            // clustering.
            double ph = i * 2.399 + t * spin;
            // Heights run from 0.10 to about 1.0 of the body span; multipliers 37 and 53 scatter
            // them across sparks.
            double lift = 0.10 + (i * 37 % 100) / 110.0;
            double rad = r0 * (1.25 + (i * 53 % 100) / 180.0) + Math.sin(t * 0.09 + i) * r0 * 0.10;
            double y = y0 + sy * lift + Math.sin(t * 0.11 + i * 1.7) * sy * 0.05;
            Vec3 at = new Vec3(c.x + Math.cos(ph) * rad, y, c.z + Math.sin(ph) * rad);
            float tw = 0.55f + 0.45f * (float) Math.sin(t * 0.22 + i * 2.1); // flicker, desynced per spark
            FxGeometry.spark(geo, cam, left, up, at.x, at.y, at.z,
                    0.045f * scale, PALE, DRONE, a * tw);
        }
    }
}
