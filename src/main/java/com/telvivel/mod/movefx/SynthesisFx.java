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
 * Synthesis. Slanted sun shafts open one by one and strike the body and the ground around it,
 * motes fall along them, sap columns climb the body's measured profile, a bloom goes off at
 * the crown once the climb is done, and the whole effect then tightens and settles.
 */
final class SynthesisFx extends AbstractSelfFx {
    // Palette
    private static final int SUN = 0xFFFFE070;
    private static final int SUN_PALE = 0xFFFFF8D2;
    private static final int SAP = 0xFF54D63A;
    private static final int SAP_PALE = 0xFFC8F79E;
    private static final int SAP_DEEP = 0xFF1E6A14;

    private static final int NOMINAL = 48;
    private static final int OPEN_N = 10;
    private static final int DRINK_N = 30;
    private static final int HOLD_N = 38;

    // Direction the sunlight falls along.
    private static final Vec3 SLANT = new Vec3(0.46, -1.0, 0.30).normalize();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final int HIDE_RAYS = 5;
    private static final int FLOOR_RAYS = 6;
    private static final double[] HIDE_HEIGHT = {0.82, 0.64, 0.47, 0.71, 0.33};
    private static final double[] HIDE_SWING = {-0.95, -0.35, 0.28, 0.86, 1.25};
    private static final double[] FLOOR_SWING = {-1.22, -0.78, -0.26, 0.24, 0.74, 1.18};
    private static final double[] FLOOR_OUT = {1.55, 2.4, 1.9, 3.05, 2.15, 2.7};
    private static final double RAY_LEN = 3.4;

    private static final int SEATS = 5;
    private static final int RUNGS = 6;
    private static final double SAP_CLEAR = 0.06;
    private static final double HIDE_MIN = 0.45;
    private static final double HIDE_MAX = 1.35;
    private static final int FLOOR_SEGS = 16;
    private static final double BED_LIFT = 0.04;

    private final int openEnd;
    private final int drinkEnd;
    private final int holdEnd;

    private float memoT = -1f;
    private AABB memoBox;
    private double memoHalfX;
    private double memoHalfZ;
    private double memoFloor;

    /** Clearance radius per (seat, rung), re-measured once per tick. */
    private final double[] hideR = new double[SEATS * RUNGS];
    private int measuredTick = -1;
    private final double[] castNormal = new double[3];

    /** Horizontal bearing facing the light; the rays are spread around it. */
    private final double litBearing;

    private float open;
    private float level;
    private float held;
    private float tighten;

    SynthesisFx(final Entity user, final Vec3 feet, final float scale, final int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Opening lasts at least 4 ticks, and the climb below gets at least 6 ticks after it, so
        // the easing divisors never collapse.
        this.openEnd = Math.max(4, beat(OPEN_N));
        this.drinkEnd = Math.max(this.openEnd + 6, beat(DRINK_N));
        // The outer min is applied last, so duration - 3 wins over drinkEnd + 4 when the two
        // disagree. This keeps at least three ticks for the settling tail.
        this.holdEnd = Math.min(this.duration - 3, Math.max(this.drinkEnd + 4, beat(HOLD_N)));
        final Vec3 flat = new Vec3(SLANT.x, 0.0, SLANT.z);
        // The angle points against the light's horizontal travel, toward where it comes from. For
        // the slant (0.46, -1, 0.30), this is atan2(-0.30, -0.46).
        this.litBearing = Math.atan2(-flat.z, -flat.x);
    }

    /** Scales a nominal 48-tick timing to this effect's duration. */
    private int beat(final int nominal) {
        // The nominal 48-tick timing is scaled to this duration and rounded, never below 1. For
        // example, with a duration of 96, beat(10) gives round(10 * 96 / 48) = 20.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(final float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(final float k) {
        final float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Caches the body box, its half extents and the floor height for the given moment, so
     * repeated lookups at the same time reuse them.
     */
    private void frameAt(final float t) {
        // This is an exact float match. Render passes a partial-tick t that differs from the
        // integer age used in ticks, so each distinct moment recomputes. memoT starts at -1 so the
        // first call always fills the cache.
        if (t == this.memoT) return;
        this.memoT = t;
        final AABB posed = posedTargetBox();
        // If there is no posed box, the plain body box is used.
        this.memoBox = posed != null ? posed : body();
        // Half extents never drop below 0.2, so a very thin box still gets visible radii.
        this.memoHalfX = Math.max(0.2, this.memoBox.getXsize() * 0.5);
        this.memoHalfZ = Math.max(0.2, this.memoBox.getZsize() * 0.5);
        this.memoFloor = groundAt(this.memoBox.getCenter().x, this.memoBox.getCenter().z).y;
    }

    private AABB drawn(final float t) {
        frameAt(t);
        return this.memoBox;
    }

    private double baseY(final float t) {
        frameAt(t);
        // The base is never below the box bottom or below the ground under the centre.
        return Math.max(this.memoFloor, this.memoBox.minY);
    }

    private double spanY(final float t) {
        frameAt(t);
        // The span is at least 0.5, so fractional heights and widths scaled from it stay visible.
        return Math.max(0.5, this.memoBox.maxY - baseY(t));
    }

    /** Length scale for the rays: the larger of the body's height span and its full width. */
    private double reach(final float t) {
        frameAt(t);
        // For example, a span of 1.8 with half extents of 0.3 gives max(1.8, 0.6) = 1.8.
        return Math.max(spanY(t), Math.max(this.memoHalfX, this.memoHalfZ) * 2.0);
    }

    /** Radial clearance the sap columns are held off the body by. */
    private double clearR(final float t) {
        frameAt(t);
        // For example, a half extent of 0.3 and a span of 1.8 give 0.3 + 1.8 * 0.06 = 0.408.
        return Math.max(this.memoHalfX, this.memoHalfZ) + spanY(t) * SAP_CLEAR;
    }

    private static double seatAngle(final int s) {
        // Seats are spaced a fifth of a turn apart, rotated by 0.31 rad.
        return 2.0 * Math.PI / SEATS * s + 0.31;
    }

    private static double rungK(final int r) {
        // These are rung centres: 1/12, 3/12, up to 11/12 of the span. They are never 0 or 1.
        return (r + 0.5) / RUNGS;
    }

    /**
     * Casts out from the body's vertical axis along each seat's bearing at each rung height and
     * stores the clamped clearance; without a shape the rung keeps a radius swelled toward
     * mid-height.
     */
    private void measureProfile() {
        // The profile is keyed on age, so it is cast at most once per tick. Render frames within
        // the tick reuse the same radii.
        if (this.measuredTick == this.age) return;
        this.measuredTick = this.age;
        frameAt(this.age);
        final BodyVolume.Shape shape = bodyShape();
        final double clear = clearR(this.age);
        final double low = clear * HIDE_MIN;
        final double high = clear * HIDE_MAX;
        final Vec3 c = this.memoBox.getCenter();
        final double base = baseY(this.age);
        final double span = spanY(this.age);
        for (int s = 0; s < SEATS; s++) {
            final double a = seatAngle(s);
            final double dx = Math.cos(a);
            final double dz = Math.sin(a);
            for (int r = 0; r < RUNGS; r++) {
                final double k = rungK(r);
                final int i = s * RUNGS + r;
                // No surface: keep the default radius, swelled a touch mid-height.
                this.hideR[i] = clear * (1.0 + 0.22 * Math.sin(Math.PI * k));
                if (shape == null) continue;
                final double hit = shape.extent(c.x, base + span * k, c.z, dx, 0.0, dz, this.castNormal);
                // A non-positive hit counts as a miss. A real hit is padded, then kept between
                // 0.45 and 1.35 times the clearance.
                if (hit > 0.0) this.hideR[i] = Math.max(low, Math.min(high, hit + span * SAP_CLEAR));
            }
        }
    }

    private double profileR(final int seat, final int rung) {
        measureProfile();
        return this.hideR[seat * RUNGS + rung];
    }

    /** A seat's clearance at any height, interpolated between its rungs. */
    private double profileAt(final int seat, final double k) {
        // Rung centres map to integer positions here. For example, k = 0.5 gives f = 0.5, which is
        // position 2.5, blending rungs 2 and 3 equally. Heights below the first rung or above the
        // last clamp to it.
        final double f = clamp01((float) ((k * RUNGS - 0.5) / (RUNGS - 1)));
        final int lo = (int) Math.floor(f * (RUNGS - 1));
        // hi is capped so that f = 1 reads the top rung twice instead of overrunning.
        final int hi = Math.min(RUNGS - 1, lo + 1);
        final double m = f * (RUNGS - 1) - lo;
        return profileR(seat, lo) * (1.0 - m) + profileR(seat, hi) * m;
    }

    /** Mean clearance around all seats at height k. */
    private double profileRound(final double k) {
        double sum = 0.0;
        for (int s = 0; s < SEATS; s++) sum += profileAt(s, k);
        return sum / SEATS;
    }

    /** Where a hide ray lands on the body, at its fixed height and bearing. */
    private Vec3 hideHit(final int i, final float t) {
        frameAt(t);
        final Vec3 c = this.memoBox.getCenter();
        final double a = this.litBearing + HIDE_SWING[i];
        final double k = HIDE_HEIGHT[i];
        // The 2% push puts the strike point just outside the measured profile.
        final double r = profileRound(k) * 1.02;
        return new Vec3(c.x + Math.cos(a) * r, baseY(t) + spanY(t) * k, c.z + Math.sin(a) * r);
    }

    /** Where a floor ray lands on the ground around the body. */
    private Vec3 floorHit(final int i, final float t) {
        frameAt(t);
        final Vec3 c = this.memoBox.getCenter();
        final double a = this.litBearing + FLOOR_SWING[i];
        final double r = Math.max(this.memoHalfX, this.memoHalfZ) * FLOOR_OUT[i];
        final double x = c.x + Math.cos(a) * r;
        final double z = c.z + Math.sin(a) * r;
        return new Vec3(x, surfaceUnder(x, z, this.memoFloor) + BED_LIFT, z);
    }

    private Vec3 rayTip(final int i, final float t) {
        // Indices 0 to 4 are hide rays. Indices 5 to 10 map to floor rays 0 to 5.
        return i < HIDE_RAYS ? hideHit(i, t) : floorHit(i - HIDE_RAYS, t);
    }

    /** A ray's own opening, staggered by its index. */
    private float rayOpen(final int i, final float t) {
        // Ray i starts 1 + 0.6 * i ticks in and opens over 0.9 * openEnd ticks. With openEnd = 10,
        // ray 0 opens over ticks 1 to 10, and ray 10 only starts at tick 7.
        final float k = clamp01((t - 1f - i * 0.6f) / Math.max(1f, this.openEnd * 0.9f));
        return ease(k);
    }

    @Override
    protected void onTick() {
        frameAt(this.age);
        measureProfile();

        // The sway and the opening sounds happen only on the first tick.
        if (this.age == 1) {
            swaySelf(4, Math.max(4.0f, (this.duration - 1) / 4.25f));
            sound(center(), SoundEvents.GRASS_PLACE, 0.5F, 1.15F);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.6F);
        }

        // open: the rays break the air one by one.
        this.open = ease(this.age / (float) this.openEnd);
        // level: the sap climbs.
        if (this.age <= this.drinkEnd) {
            this.level = ease(clamp01((this.age - this.openEnd) / (float) Math.max(1, this.drinkEnd - this.openEnd)));
        } else {
            this.level = 1f;
        }
        // held: builds through the hold.
        if (this.age > this.drinkEnd) {
            this.held = ease(clamp01((this.age - this.drinkEnd) / (float) Math.max(1, this.holdEnd - this.drinkEnd)));
        }
        // tighten: closes the effect down over the tail.
        if (this.age > this.holdEnd) {
            this.tighten = ease((this.age - this.holdEnd) / (float) Math.max(1, this.duration - this.holdEnd));
        }

        if (this.age <= this.drinkEnd) {
            fallAct();
        }
        // The bloom fires once, right after the climb finishes.
        if (this.age == this.drinkEnd + 1) {
            holdAct();
        }
        // The rise overlaps the falling motes from openEnd + 1 to drinkEnd, then continues alone
        // through the hold.
        if (this.age > this.openEnd && this.age <= this.holdEnd) {
            riseAct();
        }
        if (this.age > this.holdEnd) {
            closeAct();
        }
    }

    /** Motes fall along each opened shaft toward its tip. */
    private void fallAct() {
        if (this.age == this.openEnd) {
            sound(center(), SoundEvents.BONE_MEAL_USE, 0.34f, 1.05f);
        }
        if (this.age % 6 == 0) {
            sound(center(), SoundEvents.GRASS_PLACE, 0.24f, 1.05f + this.level * 0.45f);
        }
        final int n = HIDE_RAYS + FLOOR_RAYS;
        for (int i = 0; i < n; i++) {
            final float o = rayOpen(i, this.age);
            // Rays that are barely open get no motes.
            if (o < 0.25f) continue;
            // The parity check halves the spawn rate and alternates which rays emit on each tick.
            if ((this.age + i) % 2 != 0) continue;
            final Vec3 tip = rayTip(i, this.age);
            final double len = reach(this.age) * RAY_LEN * o;
            final double travel = 0.18 + this.rnd.nextDouble() * 0.10;
            final double start = len * (0.12 + this.rnd.nextDouble() * 0.33);
            final Vec3 at = tip.subtract(SLANT.scale(start)).add(jitter(reach(this.age) * 0.035));
            // The life is sized so the mote covers about its start distance and ends near the tip,
            // clamped to 3 to 26 ticks. For example, a start of 1.0 with a travel of 0.2 gives 5
            // ticks.
            mote(at, SLANT.scale(travel), Math.max(3, Math.min(26, (int) (start / travel))),
                    0.042f * this.scale, SUN_PALE, SUN, 0f, 1.0f);
        }
    }

    /** Sap motes drift up off the body. */
    private void riseAct() {
        // This sound plays every 5 ticks counted from openEnd, and its pitch rises with the level.
        if ((this.age - this.openEnd) % 5 == 0) {
            sound(center(), SoundEvents.MOSS_PLACE, 0.26f, 0.95f + this.level * 0.55f);
        }
        for (int i = 0; i < 2; i++) {
            final Vec3 at = onBody();
            mote(at,
                    new Vec3(0.0, 0.03 + this.rnd.nextDouble() * 0.02, 0.0).add(jitter(0.007)),
                    12 + this.rnd.nextInt(6), 0.040f * this.scale,
                    SAP_PALE, SAP, 0f, 0.96f);
        }
    }

    /** The bloom at the crown: chimes, a light shake and a burst of motes thrown upward. */
    private void holdAct() {
        final Vec3 c = drawn(this.age).getCenter();
        final Vec3 crown = new Vec3(c.x, baseY(this.age) + spanY(this.age), c.z);
        sound(crown, SoundEvents.NOTE_BLOCK_BELL.value(), 0.62f, 1.35f);
        sound(crown, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.55f);
        traumaNear(0.04f, 14.0);
        for (int i = 0; i < 20; i++) {
            final double a = this.rnd.nextDouble() * Math.PI * 2.0;
            // A horizontal part of 0.5 against a vertical part of 1 throws motes at roughly 63
            // degrees above horizontal.
            final Vec3 out = new Vec3(Math.cos(a) * 0.5, 1.0, Math.sin(a) * 0.5).normalize();
            mote(crown.add(jitter(clearR(this.age) * 0.4)), out.scale(0.055 + this.rnd.nextDouble() * 0.045),
                    16 + this.rnd.nextInt(8), 0.046f * this.scale,
                    this.rnd.nextBoolean() ? SAP_PALE : SUN_PALE, SUN, 0f, 0.96f);
        }
    }

    /** Slower, darker motes while the effect settles. */
    private void closeAct() {
        // Harp notes play every 6 ticks of the tail, with pitch dropping as it tightens but never
        // below 0.7.
        if ((this.age - this.holdEnd) % 6 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f,
                    Math.max(0.7f, 1.45f - this.tighten * 0.55f));
        }
        if (this.age % 2 == 0) {
            final Vec3 at = onBody();
            mote(at,
                    new Vec3(0.0, 0.018 + this.rnd.nextDouble() * 0.012, 0.0).add(jitter(0.005)),
                    10 + this.rnd.nextInt(6), 0.036f * this.scale,
                    SAP_PALE, SAP_DEEP, 0f, 0.97f);
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        drawShafts(buffer, cam, camLeft, camUp, t);
        drawColumns(buffer, cam, camLeft, camUp, t);
        drawLevel(buffer, cam, t);
        drawBed(buffer, cam, t);
    }

    /**
     * The sun shafts: a tapered beam, a bright inner strand, and a strike mark at each tip — a
     * disc facing the ray on the body, a disc and a ring on the ground.
     */
    private void drawShafts(final VertexConsumer buffer, final Vec3 cam,
                            final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Shafts stop drawing near the end of tightening or once the combined alpha is negligible.
        if (this.tighten > 0.96f) return;
        final float live = (1.0f - this.tighten * 0.9f) * this.fade;
        if (live <= 0.02f) return;
        final double len = reach(t) * RAY_LEN;
        final float w = (float) (clearR(t) * 0.085) * this.scale;
        final int n = HIDE_RAYS + FLOOR_RAYS;
        for (int i = 0; i < n; i++) {
            final float o = rayOpen(i, t);
            if (o <= 0.02f) continue;
            final Vec3 tip = rayTip(i, t);
            // The shaft grows back from its tip as it opens.
            final Vec3 top = tip.subtract(SLANT.scale(len * o));

            final float a = (0.30f + 0.22f * this.held) * o * live;
            FxGeometry.cylinder(buffer, cam, top, tip, w * 1.5f, w, 7, SUN, SUN_PALE, 0f, a);
            // Bright inner strand along the lower part of the shaft.
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    tip.subtract(SLANT.scale(len * o * 0.55)), tip, w * 0.6f, SUN_PALE, a * 1.2f);

            // The strike mark.
            if (i < HIDE_RAYS) {
                // The disc normal points back up the ray, so the mark faces the incoming light.
                FxGeometry.disc(buffer, cam, tip, SLANT.scale(-1.0),
                        (float) (clearR(t) * 0.30), 12, SUN_PALE, SAP_PALE, 0.55f * o * live, 0f);
            } else {
                // Ground marks grow with the ray's opening.
                FxGeometry.disc(buffer, cam, tip, UP, (float) (clearR(t) * 0.42 * o),
                        14, SUN_PALE, SUN, 0.28f * o * live, 0f);
                FxGeometry.ringDir(buffer, cam, tip.x, tip.y, tip.z, UP,
                        (float) (clearR(t) * 0.42 * o), (float) (clearR(t) * 0.07),
                        SUN, 0.32f * o * live, 16);
            }
        }
    }

    /** The sap columns: one line per seat following its measured rungs up to the current level. */
    private void drawColumns(final VertexConsumer buffer, final Vec3 cam,
                             final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (this.level <= 0.02f) return;
        final float a = (0.50f + 0.25f * this.held) * (1.0f - this.tighten) * this.fade;
        if (a <= 0.02f) return;
        final Vec3 c = drawn(t).getCenter();
        final double base = baseY(t);
        final double span = spanY(t);
        // The columns draw in as the effect tightens.
        final double snug = 1.0 - 0.10 * this.tighten;
        final float w = (float) (span * 0.045) * this.scale;
        for (int s = 0; s < SEATS; s++) {
            final double ang = seatAngle(s);
            final double cx = Math.cos(ang);
            final double cz = Math.sin(ang);
            Vec3 prev = null;
            for (int r = 0; r < RUNGS; r++) {
                final double k = rungK(r);
                // Only rungs at or below the level are drawn. A segment needs two rungs, so
                // nothing shows until the level reaches 0.25, the second rung.
                if (k > this.level) break;
                final double rad = profileR(s, r) * snug;
                final Vec3 at = new Vec3(c.x + cx * rad, base + span * k, c.z + cz * rad);
                if (prev != null) {
                    // Deep sap at the root, brighter toward the top.
                    final int lo = FxGeometry.lerpColor(SAP_DEEP, SAP, (float) k);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w, lo, a);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w * 0.4f, SAP_PALE, a * 0.85f);
                }
                prev = at;
            }
        }
    }

    /** A ring and a soft disc at the current sap level, sized to the profile at that height. */
    private void drawLevel(final VertexConsumer buffer, final Vec3 cam, final float t) {
        if (this.level <= 0.02f || this.tighten > 0.92f) return;
        final float a = (0.45f + 0.30f * this.held) * (1.0f - this.tighten) * this.fade;
        if (a <= 0.02f) return;
        final Vec3 c = drawn(t).getCenter();
        final double y = baseY(t) + spanY(t) * this.level;
        // The level ring uses the mean profile at the current height and shrinks slightly while
        // tightening.
        final float r = (float) (profileRound(this.level) * (1.06 - 0.08 * this.tighten));
        FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, r, (float) (spanY(t) * 0.055), SAP_PALE, a, 22);
        FxGeometry.disc(buffer, cam, new Vec3(c.x, y, c.z), UP, r * 0.94f, 20,
                SAP, SAP_PALE, 0.10f * a, 0.34f * a);
    }

    /** A ground ring made of arcs, each seated on the surface under its midpoint. */
    private void drawBed(final VertexConsumer buffer, final Vec3 cam, final float t) {
        // The bed fades in with the opening and fades out with the tightening.
        final float a = (0.16f + 0.26f * this.held) * (1.0f - this.tighten) * this.open * this.fade;
        if (a <= 0.02f) return;
        frameAt(t);
        final Vec3 c = this.memoBox.getCenter();
        final double r = Math.max(this.memoHalfX, this.memoHalfZ) * (1.05 + 0.40 * this.held);
        // Sixteen arcs each cover 22.5 degrees.
        final double step = 2.0 * Math.PI / FLOOR_SEGS;
        for (int i = 0; i < FLOOR_SEGS; i++) {
            final double a0 = step * i;
            final double mid = a0 + step * 0.5;
            final double x = c.x + Math.cos(mid) * r;
            final double z = c.z + Math.sin(mid) * r;
            // Each arc takes the ground height under its own midpoint, so the ring follows uneven
            // ground.
            final double y = surfaceUnder(x, z, this.memoFloor) + BED_LIFT;
            FxGeometry.ringArc(buffer, cam, c.x, y, c.z, (float) r, (float) (r * 0.20),
                    a0, a0 + step, SAP, a, 2);
        }
    }
}
