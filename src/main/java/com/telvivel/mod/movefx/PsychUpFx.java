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
 * <b>PSYCH UP</b> — the target's outline is traced in rings, carried across to
 * the caster one tier at a time along a ladder of rails, and then worn by the
 * caster until it sinks away.
 */
final class PsychUpFx extends AbstractMoveFx {

    // ---- palette ---------------------------------------------------------

    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE  = 0xFFFFF4E2;
    private static final int PALE_TRAIL  = 0xFFFFE9A8;
    /** The copied, worn colour. */
    private static final int GOLD        = 0xFFFFC53A;
    /** The caster's rings before anything has been copied onto them. */
    private static final int UNLIT       = 0xFF8B93A6;

    // ---- timing: ticks out of a nominal duration -------------------------

    private static final int NOMINAL = 50;

    /** The target's rings light up, one tier after another. */
    private static final int TRACE_END_N = 16;
    /** Rails are strung from the target to the caster. */
    private static final int LADDER_END_N = 22;
    /** How long a bead takes to cross its rail. */
    private static final int BEAD_RUN_N = 4;
    /** Every bead has landed and the copy is complete. */
    private static final int COPY_END_N = 29;
    /** The caster wears the copied outline. */
    private static final int WEAR_END_N = 40;
    private static final int END_N = 46;

    private final int traceEnd;
    private final int ladderEnd;
    private final int beadRun;
    private final int copyEnd;
    private final int wearEnd;
    private final int endTick;

    // ---- shape -----------------------------------------------------------

    private static final int TIERS = 5;
    /** Spokes per ring. */
    private static final int SPOKES = 14;
    private static final int STITCHES = 3;
    /** How far out past the silhouette the rings are drawn. */
    private static final double PROUD = 1.10;
    private static final double TAPER = 0.45;
    /** Lift the ground rings slightly above the surface. */
    private static final double GROUND_LIFT = 0.04;
    private static final double TAU = Math.PI * 2;
    private static final double SPOKE_STEP = TAU / SPOKES;
    private static final int RING_SEGS = 24;

    /** Height of a tier as a fraction of the body's height, lowest tier first. */
    private static double tierU(int i) {
        // Tiers run from 0.14 up to 0.86 of the height in even steps; with five tiers these are
        // 0.14, 0.32, 0.50, 0.68 and 0.86.
        return 0.14 + (0.72 * i) / (TIERS - 1);
    }

    // The silhouette, sampled along each spoke at every tier, so the rings
    // follow the body's shape instead of being plain circles.
    private static final class Outline {
        AABB box;
        /** hide[tier][spoke] — distance from centre to silhouette. */
        final double[][] hide = new double[TIERS][SPOKES];
        boolean measured;

        void measure(AABB drawn, BodyVolume.Shape shape) {
            box = drawn;
            Vec3 c = box.getCenter();
            for (int i = 0; i < TIERS; i++) {
                double y = tierY(i);
                // Ellipse fallback for the frame where the volume is empty.
                double guess = half(tierU(i));
                for (int k = 0; k < SPOKES; k++) {
                    double a = k * SPOKE_STEP;
                    double r = guess;
                    if (shape != null) {
                        double e = shape.extent(c.x, y, c.z, Math.cos(a), 0, Math.sin(a), null);
                        // A reading from the body volume is clamped to between 0.4 and 1.9 times
                        // the ellipse guess; a non-positive extent means no hit, and the guess is
                        // kept.
                        if (e > 0) r = Math.min(guess * 1.9, Math.max(guess * 0.4, e));
                    }
                    // Smoothed against the previous reading once one exists.
                    hide[i][k] = measured
                            ? hide[i][k] * 0.5 + r * 0.5
                            : r;
                }
            }
            measured = true;
        }

        double reach() {
            return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        }

        /** A smooth girth for a given height, used when no body shape is available. */
        double half(double u) {
            double wide = Math.max(box.getXsize(), box.getZsize()) * 0.5;
            // Girth is smallest at the ends of the body and widest in the middle: 0.55 of the
            // half-width at u = 0 or 1, rising to the full half-width at u = 0.5.
            return wide * (0.55 + TAPER * Math.sin(Math.PI * u));
        }

        double tierY(int i) {
            return box.minY + box.getYsize() * tierU(i);
        }

        /**
         * A point on the silhouette, held {@code radial} × the measured distance
         * out from centre.
         */
        Vec3 spoke(int i, int k, double radial) {
            Vec3 c = box.getCenter();
            double a = k * SPOKE_STEP;
            double r = hide[i][k] * radial;
            return new Vec3(c.x + Math.cos(a) * r, tierY(i), c.z + Math.sin(a) * r);
        }

        /** Point just off the surface at an arbitrary angle, interpolating between spokes. */
        Vec3 at(int i, double angle, double radial) {
            // Wrap the angle into [0, TAU) so the spoke index stays in range.
            double step = SPOKE_STEP;
            double a = angle % TAU;
            if (a < 0) a += TAU;
            // The min guards the float case where a rounds so close to TAU that a / step reaches
            // SPOKES.
            int k = Math.min(SPOKES - 1, (int) (a / step));
            double f = a / step - k;
            // The neighbour index wraps with % SPOKES, so the last spoke blends back into spoke 0
            // and the ring closes smoothly.
            double r = (hide[i][k] + (hide[i][(k + 1) % SPOKES] - hide[i][k]) * f) * radial;
            Vec3 c = box.getCenter();
            return new Vec3(c.x + Math.cos(a) * r, tierY(i), c.z + Math.sin(a) * r);
        }

        /** Horizontal direction pointing away from the centre at this point. */
        Vec3 out(Vec3 p) {
            Vec3 c = box.getCenter();
            Vec3 o = new Vec3(p.x - c.x, 0, p.z - c.z);
            // When the point sits on the centre there is no direction to take, so +X is used to
            // avoid normalizing a zero vector.
            return o.lengthSqr() > 1e-6 ? o.normalize() : new Vec3(1, 0, 0);
        }
    }

    private final Outline mine = new Outline();
    private final Outline theirs = new Outline();

    /** Horizontal direction from the caster to the target — what the ladder lies along. */
    private Vec3 flat = new Vec3(1, 0, 0);

    private final boolean[] litOnce = new boolean[TIERS];
    private final boolean[] strungOnce = new boolean[TIERS];
    private final boolean[] departed = new boolean[TIERS];
    private final boolean[] landed = new boolean[TIERS];

    private boolean copied;
    private float copyFlash;

    /** The worn outline spins slowly once the copy is complete. */
    private float spin;
    private float spinRate;

    private Vec3[] mineRing;
    private Vec3[] theirRing;

    PsychUpFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is held at least a few ticks past the one before it, so short durations
        // still keep the acts in order and non-empty. With a duration of 10, trace ends at 6, the
        // ladder at 10, the copy at 14, wearing at 18, even though these pass the duration.
        traceEnd = Math.max(6, beat(TRACE_END_N));
        ladderEnd = Math.max(traceEnd + 4, beat(LADDER_END_N));
        beadRun = Math.max(2, beat(BEAD_RUN_N));
        copyEnd = Math.max(ladderEnd + beadRun + 2, beat(COPY_END_N));
        wearEnd = Math.max(copyEnd + 4, beat(WEAR_END_N));
        // The end tick is capped at duration - 1 so close() has at least one tick to fade over,
        // but it never comes earlier than three ticks after wearing ends.
        endTick = Math.max(wearEnd + 3, Math.min(duration - 1, beat(END_N)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to the real duration, rounding and never below one; with a
        // duration of 100, a nominal 16 becomes 32.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---- easing ----------------------------------------------------------

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    private void measure() {
        Entity u = userEntity();
        AABB ub = posedUserBox();
        // Falls back first to the user's drawn box, then to a box hung around the source point, so
        // the caster's outline always has a box to measure.
        if (ub == null) ub = u != null ? drawnBox(u)
                : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        mine.measure(ub, casterShape());

        AABB tb = posedTargetBox();
        theirs.measure(tb != null ? tb : targetBox, bodyShape());

        Vec3 a = mine.box.getCenter();
        Vec3 b = theirs.box.getCenter();
        Vec3 run = new Vec3(b.x - a.x, 0, b.z - a.z);
        // When the two centres coincide, the last direction is kept rather than normalizing a zero
        // vector.
        if (run.lengthSqr() > 1e-6) flat = run.normalize();
    }

    /** The target's end of this tier's rail, on the side facing the caster. */
    private Vec3 theirEnd(int i) {
        // The angle points back along flat toward the caster, so each rail leaves from the
        // target's near side.
        return theirs.at(i, Math.atan2(-flat.z, -flat.x), PROUD);
    }

    /** The caster's end of this tier's rail, on the side facing the target. */
    private Vec3 myEnd(int i) {
        return mine.at(i, Math.atan2(flat.z, flat.x), PROUD);
    }

    private Vec3 midpoint() {
        return theirs.box.getCenter().add(mine.box.getCenter()).scale(0.5);
    }

    private Vec3[] ring(Outline o) {
        // Drawn wider than the box so the ground ring sits around the body.
        Vec3 c = o.box.getCenter();
        // The ground ring is a true circle, 1.25 times the box's half-width, laid on the surface
        // under each point rather than following the silhouette.
        double r = Math.max(o.box.getXsize(), o.box.getZsize()) * 0.5 * 1.25;
        Vec3[] pts = new Vec3[RING_SEGS + 1];
        for (int i = 0; i <= RING_SEGS; i++) {
            double a = TAU / RING_SEGS * i;
            double x = c.x + Math.cos(a) * r;
            double z = c.z + Math.sin(a) * r;
            // Each point is lifted slightly off the surface it sits on, so uneven ground does not
            // cut through the ring.
            pts[i] = new Vec3(x, surfaceUnder(x, z, o.box.minY) + GROUND_LIFT, z);
        }
        return pts;
    }

    // ---- stage times -----------------------------------------------------

    /** Tiers light one after another, lowest first. */
    private float lightAt(int i) {
        // Tiers light from tick 2 until three ticks before traceEnd, and each light-up eases in
        // over three ticks, so the top tier is fully lit by traceEnd.
        return 2 + (traceEnd - 5f) * i / (TIERS - 1);
    }

    private float railAt(int i) {
        // Rails are strung between traceEnd and three ticks before ladderEnd, so the last rail
        // finishes its three-tick ease by ladderEnd.
        return traceEnd + (ladderEnd - traceEnd - 3f) * i / (TIERS - 1);
    }

    private float beadAt(int i) {
        // This divides by the float TIERS - 1f; the bead starts are spread so that the last bead
        // lands exactly at copyEnd - ladderEnd - beadRun past ladderEnd, plus beadRun, which is
        // copyEnd.
        return ladderEnd + (copyEnd - ladderEnd - beadRun) * i / (TIERS - 1f);
    }

    private float landAt(int i) {
        return beadAt(i) + beadRun;
    }

    private float sinkAt(int i) {
        // Tiers sink one after another, finishing three ticks before endTick, with the lowest
        // going first.
        return wearEnd + (endTick - wearEnd - 3f) * i / (TIERS - 1);
    }

    private float lit(int i, float t) {
        return ease((t - lightAt(i)) / 3f);
    }

    private float strung(int i, float t) {
        return ease((t - railAt(i)) / 3f);
    }

    /** 0 = at the target's end, 1 = arrived at the caster. */
    private float run(int i, float t) {
        return ease((t - beadAt(i)) / beadRun);
    }

    /** How far this tier has turned gold after its bead landed. */
    private float taken(int i, float t) {
        return ease((t - landAt(i)) / 3f);
    }

    private float sunk(int i, float t) {
        return ease((t - sinkAt(i)) / 3f);
    }

    /** How far the target's trace and the rails have been used up after the wearing begins to end. */
    private float eaten(float t) {
        if (t <= wearEnd) return 0;
        // A divisor of at least one keeps the ease finite even when endTick equals wearEnd.
        return ease((t - wearEnd) / Math.max(1, endTick - wearEnd));
    }

    private float close(float t) {
        if (t <= endTick) return 1;
        // Fades from 1 to 0 over the ticks after endTick; the max keeps the divisor at least one.
        return 1 - ease((t - endTick) / Math.max(1, duration - endTick));
    }

    private Vec3 beadPos(int i, float t) {
        return theirEnd(i).lerp(myEnd(i), run(i, t));
    }

    // ---- per-tick ----------------------------------------------------------

    @Override
    protected void onTick() {
        // The outlines are measured again each tick, so the effect follows both bodies as they
        // move; this tick's rings are rebuilt from the new boxes.
        measure();
        mineRing = ring(mine);
        theirRing = ring(theirs);

        // The caster gathers only until the copy is complete.
        if (age <= copyEnd) gatherSelf(0.30f + 0.35f * ease((float) age / Math.max(1, traceEnd)));

        // The worn outline keeps turning once the copy is complete.
        spinRate = age <= copyEnd ? 0 : 0.04f + 0.03f * ease((float) (age - copyEnd) / Math.max(1, wearEnd - copyEnd));
        spin += spinRate;

        if (age == 1) {
            // A heartbeat and a stare to open.
            sound(source, SoundEvents.WARDEN_HEARTBEAT, 0.35f, 0.9f);
            sound(source, SoundEvents.ENDERMAN_STARE, 0.22f, 1.4f);
        }

        traceAct();
        ladderAct();
        copyAct();
        wearAct();

        // The flash decays geometrically, to about 0.82 to the power n after n ticks, and draws
        // only while above 0.03, which is about 18 ticks.
        copyFlash *= 0.82f;
    }

    // ---- act 1: trace ------------------------------------------------------

    private void traceAct() {
        for (int i = 0; i < TIERS; i++) {
            // The once-flags make each tier's sound and burst fire a single time even though the
            // condition stays true on every later tick.
            if (!litOnce[i] && age >= lightAt(i)) {
                litOnce[i] = true;
                sound(theirEnd(i), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 0.9f + 0.18f * i);
                sound(myEnd(i), SoundEvents.NOTE_BLOCK_BASS.value(), 0.10f, 0.55f + 0.05f * i);

                // Light drifting off the target's ring as it lights
                for (int n = 0; n < 6; n++) {
                    Vec3 at = theirs.at(i, rnd.nextDouble() * TAU, PROUD);
                    mote(at, theirs.out(at).scale(0.012).add(0, 0.006, 0),
                            9 + rnd.nextInt(5), 0.036f * scale, WARM_WHITE, PALE_TRAIL, 0f, 0.94f);
                }
                // And dim puffs sinking off the caster's matching tier
                for (int n = 0; n < 4; n++) {
                    Vec3 at = mine.at(i, rnd.nextDouble() * TAU, PROUD);
                    puff(at, jitter(0.012).add(0, -0.006, 0),
                            18 + rnd.nextInt(8), (float) (mine.reach() * 0.03), 0.003f,
                            UNLIT, 0.22f, 0.0026f, 0.93f);
                }
            }
        }

        // The lit rings keep shedding light until the ladder is strung.
        if (age <= ladderEnd && age % 2 == 0) {
            int i = rnd.nextInt(TIERS);
            // Only tiers past half lit shed light, so a tier that has not lit yet gives off
            // nothing.
            if (lit(i, age) > 0.5f) {
                Vec3 at = theirs.at(i, rnd.nextDouble() * TAU, PROUD);
                mote(at, jitter(0.006).add(0, 0.005, 0), 8, 0.032f * scale, PALE_TRAIL, WARM_WHITE, -0.0003f, 0.95f);
            }
        }
    }

    // ---- act 2: the ladder ---------------------------------------------------

    private void ladderAct() {
        if (age == traceEnd + 1) {
            sound(midpoint(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.30f, 1.3f);
        }

        for (int i = 0; i < TIERS; i++) {
            if (!strungOnce[i] && age >= railAt(i)) {
                strungOnce[i] = true;
                Vec3 a = theirEnd(i);
                // A plucked string — one note per rail
                sound(a, SoundEvents.NOTE_BLOCK_HARP.value(), 0.10f, 1.0f + 0.15f * i);

                Vec3 d = myEnd(i).subtract(a);
                // A rail of zero length has no direction, so its burst is skipped; its flag is
                // already set, so it is not tried again.
                if (d.lengthSqr() < 1e-6) continue;
                d = d.normalize();
                for (int n = 0; n < 4; n++) {
                    mote(a.add(jitter(0.02)), d.scale(0.12 + rnd.nextDouble() * 0.06),
                            8, 0.03f * scale, WARM_WHITE, PALE_TRAIL, 0f, 0.95f);
                }
            }
        }
    }

    // ---- act 3: copy ---------------------------------------------------------

    private void copyAct() {
        for (int i = 0; i < TIERS; i++) {
            if (!departed[i] && age >= beadAt(i)) {
                departed[i] = true;
                sound(theirEnd(i), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.2f + 0.15f * i);
            }
            if (!landed[i] && age >= landAt(i)) {
                landed[i] = true;
                sound(myEnd(i), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1.0f + 0.18f * i);

                // The bead lands — motes bursting outward off the caster's tier
                for (int n = 0; n < 8; n++) {
                    Vec3 at = mine.at(i, rnd.nextDouble() * TAU, PROUD);
                    mote(at, mine.out(at).scale(0.015).add(0, 0.01, 0),
                            10 + rnd.nextInt(6), 0.038f * scale, GOLD, PALE_TRAIL, -0.0004f, 0.95f);
                }
            }

            // A short trail behind the bead while it crosses.
            if (departed[i] && !landed[i]) {
                mote(beadPos(i, age).add(jitter(0.01)), jitter(0.008), 6, 0.03f * scale, PALE_TRAIL, WARM_WHITE, 0f, 0.94f);
            }
        }

        if (!copied && age >= copyEnd) {
            copied = true;
            copyFlash = 1;

            Vec3 c = mine.box.getCenter();
            // The copy is complete
            sound(c, SoundEvents.ALLAY_ITEM_GIVEN, 0.45f, 1.15f);
            sound(c, SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.5f);
            sound(c, SoundEvents.WARDEN_HEARTBEAT, 0.4f, 1.05f);
            traumaNear(0.07f, 18);

            // Knit into you
            for (int n = 0; n < 16; n++) {
                Vec3 at = mine.at(rnd.nextInt(TIERS), rnd.nextDouble() * TAU, PROUD);
                mote(at, mine.out(at).scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03 + rnd.nextDouble() * 0.03, 0),
                        12 + rnd.nextInt(8), 0.04f * scale, (n % 2 == 0) ? PLAIN_WHITE : GOLD, PALE_TRAIL, 0.0025f, 0.93f);
            }
        }
    }

    // ---- act 4: the wearing ---------------------------------------------------

    private void wearAct() {
        if (age <= copyEnd) return;
        Vec3 c = mine.box.getCenter();

        // Rings once, partway through the wearing, and at least two ticks after the copy.
        if (age == copyEnd + Math.max(2, (wearEnd - copyEnd) / 2)) {
            sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.22f, 1.35f);
        }

        // Gold motes rising off the caster's body
        if (age % 2 == 0) {
            Vec3 at = onCasterBody();
            mote(at, mine.out(at).scale(0.006).add(0, 0.008, 0),
                    10 + rnd.nextInt(5), 0.034f * scale, GOLD, PALE_TRAIL, -0.0004f, 0.95f);
        }

        for (int i = 0; i < TIERS; i++) {
            float s = sunk(i, age);
            // A sinking tier draws its motes inward
            if (s > 0 && s < 1) {
                Vec3 at = mine.at(i, rnd.nextDouble() * TAU, PROUD * (1 - 0.25 * s));
                mote(at, mine.out(at).scale(-0.02), 6, 0.03f * scale, GOLD, PALE_TRAIL, 0f, 0.95f);
            }
        }

        if (age == endTick) sound(c, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.18f, 1.7f);
    }

    // ---- draw --------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until both outlines have been measured at least once, since their boxes
        // and distances are unset before that.
        if (!mine.measured || !theirs.measured) return;

        drawRings(buffer, cam, camLeft, camUp, t);
        drawTrace(buffer, cam, camLeft, camUp, t);
        drawRails(buffer, cam, camLeft, camUp, t);
        drawBeads(buffer, cam, camLeft, camUp, t);
        drawWorn(buffer, cam, camLeft, camUp, t);
    }

    /** The ground rings under the target and the caster. */
    private void drawRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (theirRing != null) {
            float a = 0.22f * ease(t / Math.max(1, traceEnd)) * (1f - eaten(t)) * fade;
            if (a > 0.02f) {
                float w = (float) (theirs.reach() * 0.040) * scale;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, theirRing, w, w, WARM_WHITE, PALE_TRAIL, a, a);
            }
        }
        if (mineRing != null) {
            float a = 0.40f * ease((t - copyEnd) / 4f) * close(t) * fade;
            if (a > 0.02f) {
                float w = (float) (mine.reach() * 0.050) * scale;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, mineRing, w, w, GOLD, PALE_TRAIL, a, a);
            }
        }
    }

    /** The target's traced outline, one closed ring per tier. */
    private void drawTrace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = (float) (theirs.reach() * 0.018) * scale;
        float out = 1f - eaten(t);
        Vec3[] pts = new Vec3[SPOKES + 1];
        for (int i = 0; i < TIERS; i++) {
            float a = 0.5f * lit(i, t) * out * fade;
            if (a <= 0.02f) continue;
            for (int k = 0; k < SPOKES; k++) pts[k] = theirs.spoke(i, k, PROUD);
            pts[SPOKES] = pts[0];
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, WARM_WHITE, PALE_TRAIL, a, a);
        }
    }

    /** The ladder — one rail per tier, from the target to the caster. */
    private void drawRails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float e = eaten(t);
        float w = (float) ((mine.reach() + theirs.reach()) * 0.5 * 0.016) * scale;
        float alpha = 0.35f * fade;

        for (int i = 0; i < TIERS; i++) {
            float s = strung(i, t);
            if (s <= 0.02f) continue;

            Vec3 a = theirEnd(i);
            Vec3 b = myEnd(i);
            // Both ends are lerped along the rail: s pulls the caster end out as the rail is
            // strung, and e later drags the target end after it, so the rail is eaten from the
            // target's side.
            Vec3 from = a.lerp(b, e);
            Vec3 to = a.lerp(b, Math.max(e, s));
            if (to.subtract(from).lengthSqr() < 1e-6) continue;
            // A rail of light, with a bright seam
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, w, WARM_WHITE, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, w * 0.35f, PLAIN_WHITE, alpha * 0.8f);
        }
    }

    /** A bead slides along each rail from the target to the caster. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = (float) (mine.reach() * 0.05) * scale;
        for (int i = 0; i < TIERS; i++) {
            float k = run(i, t);
            // A bead is drawn only while in flight, and run() reaches exactly 0 and 1 at its ends.
            if (k <= 0 || k >= 1) continue;
            Vec3 a = theirEnd(i);
            Vec3 b = myEnd(i);
            Vec3 at = a.lerp(b, k);
            // A short tail behind the bead to show it moving
            Vec3 back = a.lerp(b, Math.max(0, k - 0.12f));
            FxGeometry.segment(buffer, cam, camLeft, camUp, back, at, r * 0.9f, PALE_TRAIL, 0.5f * fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r, PLAIN_WHITE, GOLD, 0.9f * fade);
        }
    }

    /**
     * The worn outline: the caster's rings turning gold as each tier is taken,
     * with turning stitches once a tier has been copied.
     */
    private void drawWorn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = (float) (mine.reach() * 0.018) * scale;
        // Adds the partial tick's share of the spin so the stitches turn smoothly between ticks.
        float turn = spin + (t - age) * spinRate;
        Vec3[] pts = new Vec3[SPOKES + 1];

        for (int i = 0; i < TIERS; i++) {
            float l = lit(i, t);
            float k = taken(i, t);
            float s = sunk(i, t);
            // A tier is first drawn dim in UNLIT as it lights, brightens as it turns gold, and
            // disappears as it sinks.
            float a = (0.40f + 0.25f * k) * l * (1f - s) * fade;
            if (a <= 0.02f) continue;

            // The caster's ring at this tier, shifting from unlit to gold
            double radial = PROUD * (1 - 0.25 * s);
            int col = FxGeometry.lerpColor(UNLIT, GOLD, k);
            float rw = w * (1f + 0.5f * k);
            for (int j = 0; j < SPOKES; j++) pts[j] = mine.spoke(i, j, radial);
            pts[SPOKES] = pts[0];
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, rw, rw, col, col, a, a);

            if (k <= 0) continue;

            // Short stitches turning around the ring, each tier at its own speed
            double a0 = turn * (1 + 0.12 * i) + i * 0.9;
            for (int st = 0; st < STITCHES; st++) {
                double ang = a0 + st * (TAU / STITCHES);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        mine.at(i, ang, radial * 1.02), mine.at(i, ang + 0.32, radial * 1.02),
                        w * 2.2f, PALE_TRAIL, a * 0.9f * k);
            }
            Vec3 b = mine.at(i, a0 + 0.32, radial * 1.04);
            FxGeometry.spark(buffer, cam, camLeft, camUp, b.x, b.y, b.z,
                    (float) (mine.reach() * 0.040) * scale, PLAIN_WHITE, GOLD, a * k);
        }

        // The flash when the copy completes — bright rings widening and fading
        if (copyFlash > 0.03f) {
            float fw = (float) (mine.reach() * 0.040) * scale * copyFlash;
            float fa = 0.8f * copyFlash * fade;
            for (int i = 0; i < TIERS; i++) {
                // The flash rings start at PROUD and widen by up to 0.15 as copyFlash decays.
                for (int j = 0; j < SPOKES; j++) pts[j] = mine.spoke(i, j, PROUD + 0.15 * (1 - copyFlash));
                pts[SPOKES] = pts[0];
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, fw, fw, PLAIN_WHITE, GOLD, fa, fa);
            }
        }
    }
}
