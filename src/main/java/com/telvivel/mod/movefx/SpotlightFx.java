package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spotlight: a cue ring of motes closes in on the floor under the target,
 * then a beam snaps on from a lamp above it with a flash, a burst of motes
 * and dust. The shaft narrows onto the body after the bill tick while golden
 * hoops fall down it and spokes turn around the pool, then it fades out
 * after the close.
 *
 * The pool and its rings sit on a surveyed floor: surface heights sampled on
 * a polar grid around the pool anchor, re-sampled when the anchor drifts.
 */
final class SpotlightFx extends AbstractMoveFx {

    private static final int GOLD = 0xFFFFC53A;       // bulb caps, chase rim
    private static final int GOLD_DEEP = 0xFFB4741A;  // cue ring, cue glint
    private static final int WHITE_CORE = 0xFFFFF8DC; // beam core, star nuclei
    private static final int PALE_TRAIL = 0xFFFFE9A8; // pale motes, shaft trail
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int SHADE = 0xFF0D0B07;      // dark pass veil
    private static final int DUST = 0xFFC8B98E;       // dust motes and puffs

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // beat structure, ticks at nominal duration
    private static final int NOMINAL = 46;
    private static final int CUE_N = 9;
    private static final int BILL_N = 28;
    private static final int CLOSE_N = 38;
    private static final int END_N = 44;
    /** Ticks before the cue ends at which the self-thrust fires. */
    private static final int THRUST_TO_SNAP = 4;

    // floor survey: polar grid of surface heights around the pool
    private static final int RING_POINTS = 24;
    private static final int RING_STEPS = 4;
    private static final double DECAL_LIFT = 0.04;
    private static final double FIELD_SPAN = 2.8;
    /** Re-survey once the pool anchor drifts this far. */
    private static final double RESURVEY = 0.35;

    // fixture + rig
    private static final double SHAFT_HEIGHT = 3.6;   // lamp height above the box, in reach units
    private static final double POOL_RADIUS = 1.25;
    private static final double TOP_RADIUS = 0.55;
    private static final int SHAFT_SIDES = 18;
    private static final int HOOPS = 3;
    private static final float HOOP_FALL = 14.0f;     // ticks for a hoop to fall the shaft
    private static final int MOTE_DRAWS = 2;

    private final int cueTick;
    private final int thrustAt;
    private final int billTick;
    private final int closeTick;
    private final int endTick;

    /** polar floor ring out from the pool: [bearing][radial step] */
    private final double[][] floor = new double[RING_POINTS][RING_STEPS + 1];
    private boolean surveyed;
    private double span;
    private Vec3 origin = Vec3.ZERO;
    private boolean snapped;
    private float snapFlash;
    private float spin;
    private float spinRate;

    // per-frame geometry memo (drawn box at partial ticks shifts between calls)
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    SpotlightFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beat ticks are floored against each other so short durations keep their order: cue at
        // least 4, bill at least 6 after the cue, close at least 4 after the bill, end at least 3
        // after the close.
        this.cueTick = Math.max(4, beat(CUE_N));
        this.thrustAt = Math.max(1, cueTick - THRUST_TO_SNAP);
        this.billTick = Math.max(cueTick + 6, beat(BILL_N));
        this.closeTick = Math.max(billTick + 4, beat(CLOSE_N));
        // End is capped at duration - 1 so the lamp-off sound and fade always land inside the
        // effect's life, even if that overrides the close + 3 floor.
        this.endTick = Math.min(duration - 1, Math.max(closeTick + 3, beat(END_N)));
    }

    /**
     * Example: with duration 23, beat(CUE_N) is round(9 * 23 / 46) = round(4.5) = 5; the float
     * division keeps the rounding, and the result is never below 1.
     */
    private int beat(int nominal) {
        // Scales a nominal beat tick to the actual duration.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ---- memoized geometry ----

    private void frameAt(float t) {
        // Memo key is the partial tick; exact float equality is enough since every piece drawn in
        // one frame passes the same t.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Reach is the largest box extent with a 0.6 floor, so tiny targets still get a visible
        // rig; girth is half the wider horizontal side, floored at 0.25.
        memoReach = Math.max(0.6, Math.max(memoBox.getYsize(),
                Math.max(memoBox.getXsize(), memoBox.getZsize())));
        memoGirth = Math.max(0.25, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
    }

    private AABB drawn(float t) {
        frameAt(t);
        return memoBox;
    }

    private double reach(float t) {
        frameAt(t);
        return memoReach;
    }

    private double girth(float t) {
        frameAt(t);
        return memoGirth;
    }

    /** Pool radius from the drawn body's girth and reach. */
    private double poolRadius(float t) {
        // Example: a 0.6 x 1.8 x 0.6 box gives girth 0.3 and reach 1.8, so radius = max(0.48, 1.8
        // * 1.25 * 0.5 = 1.125) = 1.125.
        return Math.max(girth(t) * 1.6, reach(t) * POOL_RADIUS * 0.5);
    }

    /** Lamp position: above the drawn box, no surface lookup. */
    private Vec3 lamp(float t) {
        AABB box = drawn(t);
        return new Vec3(box.getCenter().x, box.maxY + reach(t) * SHAFT_HEIGHT,
                box.getCenter().z);
    }

    /** Pool anchor: the surface under the body, lifted slightly. */
    private Vec3 pool(float t) {
        AABB box = drawn(t);
        return new Vec3(box.getCenter().x,
                surfaceUnder(box.getCenter().x, box.getCenter().z, box.minY) + DECAL_LIFT,
                box.getCenter().z);
    }

    /**
     * (Re)samples the floor heights around the pool anchor, but only once
     * the anchor has drifted past RESURVEY since the last survey.
     */
    private void survey() {
        Vec3 here = pool(age);
        // Squared distance against RESURVEY squared skips the root; small drift keeps the old grid
        // so the rings don't jitter from tick to tick.
        if (surveyed && here.distanceToSqr(origin) < RESURVEY * RESURVEY) return;
        surveyed = true;
        origin = here;
        // Span is fixed at survey time; floorAt divides by it, so rings drawn between surveys
        // still map onto the stored grid.
        span = reach(age) * FIELD_SPAN;
        for (int i = 0; i < RING_POINTS; i++) {
            double a = Math.PI * 2.0 / RING_POINTS * i;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            for (int s = 0; s <= RING_STEPS; s++) {
                // Steps run 0..RING_STEPS inclusive, so step 0 is the anchor itself and the last
                // step sits at the full span.
                double r = span * s / RING_STEPS;
                floor[i][s] = surfaceUnder(origin.x + cx * r, origin.z + cz * r, origin.y);
            }
        }
    }

    /** Sub-floor lookup, linear between radial steps. */
    private double floorAt(int bearing, double r) {
        // Radius is clamped into [0, RING_STEPS] steps, so anything past the span reuses the
        // outermost height; the 0.1 floor keeps a zero span from dividing by zero.
        double k = Math.max(0.0, Math.min(RING_STEPS, r / Math.max(0.1, span) * RING_STEPS));
        int lo = (int) k;
        // Clamping hi keeps the outer edge in bounds; at k = RING_STEPS lo equals hi and f is 0.
        int hi = Math.min(RING_STEPS, lo + 1);
        double f = k - lo;
        return floor[bearing][lo] * (1.0 - f) + floor[bearing][hi] * f;
    }

    private Vec3 onFloor(int bearing, double r) {
        double a = Math.PI * 2.0 / RING_POINTS * bearing;
        return new Vec3(origin.x + Math.cos(a) * r,
                floorAt(bearing, r) + DECAL_LIFT,
                origin.z + Math.sin(a) * r);
    }

    private Vec3[] floorRing(double r) {
        Vec3[] pts = new Vec3[RING_POINTS + 1];
        for (int i = 0; i < RING_POINTS; i++) pts[i] = onFloor(i, r);
        // Repeating the first point closes the loop so ribbons join back at bearing 0.
        pts[RING_POINTS] = pts[0];
        return pts;
    }

    // ---- envelopes ----

    /** Cue envelope: 1 at the start, easing down to 0 at the snap. */
    private float cue(float t) {
        // Dividing by cueTick is safe: the constructor keeps it at least 4.
        return 1f - ease(t / cueTick);
    }

    /**
     * Beam presence: ramps up over two ticks after the cue, brightens with
     * the narrow, fades out between close and end.
     */
    private float burn(float t) {
        if (t < cueTick) return 0f;
        // Ramp over two ticks: at t = cueTick + 1 ease(0.5) gives 0.5.
        float on = ease((t - cueTick) / 2f);
        float out = t <= closeTick ? 1f
                : 1f - ease((t - closeTick) / Math.max(1f, endTick - closeTick));
        // Before the bill, narrow is 0 and the beam sits at 78%; it rises to full once the
        // narrowing finishes.
        return on * (0.78f + 0.22f * narrow(t)) * out;
    }

    /** Beam narrowing onto the body, eased over five ticks after the bill tick. */
    private float narrow(float t) {
        return ease((t - billTick) / 5f);
    }

    /** Hoop progress down the shaft, 0 at the lamp to 1 at the pool; -1 before it starts. */
    private float hoop(int i, float t) {
        // Each hoop is offset by 1/HOOPS of a fall, so the three hoops are evenly spaced and loop
        // back to the lamp with % 1.
        float k = (t - cueTick) / HOOP_FALL + i / (float) HOOPS;
        // Hoops before their start return -1 so drawHoops skips them; k <= 0 also covers t at
        // exactly the cue tick.
        return k <= 0f ? -1f : k % 1f;
    }

    // ---- behaviour: motes + one-shot pops ----

    @Override
    protected void onTick() {
        // Surveying runs before every phase so the cue ring's first motes already land on sampled
        // heights.
        survey();

        if (age == 1) {
            // opening: harp at the source, beacon power-down at the target
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, 1.6f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.3f, 1.9f);
        }
        if (age == thrustAt) thrustSelf(0f);

        if (age < cueTick) {
            // --- CUE: motes on a ring closing in on the pool ---
            if (age % 2 == 0) {
                double r = poolRadius(age) * (1.0 + 2.2 * cue(age));
                int b = rnd.nextInt(RING_POINTS);
                Vec3 at = onFloor(b, r);
                mote(at, new Vec3(0, 0.012, 0).add(jitter(0.006)),
                        8 + rnd.nextInt(4), (float) (reach(age) * 0.035) * scale,
                        PALE_TRAIL, GOLD_DEEP, 0f, 0.95f);
            }
            if (age == Math.max(1, cueTick / 2)) {
                sound(pool(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 1.35f);
            }
            // The cue phase returns early, so nothing below runs until the cue tick.
            return;
        }

        // The snapped flag makes the strike a one-shot on the first tick at or after the cue.
        if (!snapped) {
            // --- STRIKE: the beam snaps on ---
            snapped = true;
            snapFlash = 1f;
            Vec3 p = pool(age);
            sound(p, SoundEvents.BEACON_ACTIVATE, 0.75f, 1.45f);
            sound(p, SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.95f);
            sound(p, SoundEvents.GLASS_PLACE, 0.45f, 1.3f);
            // Clamping to 0..RING_POINTS-1 keeps the bearing in range; the modulo guards against a
            // rounding edge at angle 2π.
            traumaNear(0.06f, 18.0);

            // motes bursting outward and upward from the pool ring
            for (int i = 0; i < 20; i++) {
                int b = rnd.nextInt(RING_POINTS);
                double a = Math.PI * 2.0 / RING_POINTS * b;
                Vec3 at = onFloor(b, poolRadius(age) * (0.75 + rnd.nextDouble() * 0.35));
                mote(at, new Vec3(Math.cos(a) * 0.035, 0.05 + rnd.nextDouble() * 0.04,
                                Math.sin(a) * 0.035).add(jitter(0.012)),
                        16 + rnd.nextInt(10), (float) (reach(age) * 0.04) * scale,
                        i % 3 == 0 ? PLAIN_WHITE : GOLD, PALE_TRAIL, 0.006f, 0.94f);
            }
            // dust puffs at the pool's edge
            for (int i = 0; i < 5; i++) {
                Vec3 at = onFloor(rnd.nextInt(RING_POINTS),
                        poolRadius(age) * (1.05));
                puff(at, jitter(0.012).add(0, 0.015, 0), 18 + rnd.nextInt(8),
                        (float) (reach(age) * 0.12), 0.01f, DUST, 0.16f, 0.0012f, 0.94f);
            }
        }

        // --- the show: dust motes drift down through the beam ---
        spinRate = 0.018f + 0.02f * narrow(age);
        spin += spinRate;
        // Motes and ambient sound stop at the end tick, while the spin keeps advancing so the
        // spokes don't freeze mid-fade.
        if (age < endTick) {
            double r = poolRadius(age) * (1.0 - 0.3 * narrow(age));
            for (int i = 0; i < MOTE_DRAWS; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // A square root on the radius spreads points evenly over the disc area instead of
                // clustering them at the centre.
                double d = r * Math.sqrt(rnd.nextDouble()); // uniform disc
                // floor bearing for the angle
                int b = (int) (((a / (Math.PI * 2.0)) * RING_POINTS)) % RING_POINTS;
                Vec3 base = onFloor(b, d);
                Vec3 at = base.add(0, reach(age) * (0.1 + rnd.nextDouble() * 1.1), 0);
                mote(at, new Vec3(0, -0.01 - rnd.nextDouble() * 0.01, 0)
                                .add(jitter(0.004)),
                        26 + rnd.nextInt(14), (float) (reach(age) * 0.026) * scale,
                        DUST, PALE_TRAIL, 0.0016f, 0.97f);
            }
            if (age % 8 == 0) {
                sound(pool(age), SoundEvents.BEACON_AMBIENT, 0.16f, 1.7f);
            }
        }

        // --- bill: the bell, sparkles rise off the body ---
        if (age == billTick) {
            Vec3 c = drawn(age).getCenter();
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.25f);
            sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.55f);
            snapFlash = Math.max(snapFlash, 0.7f);
        }
        if (age >= billTick && age < endTick && age % 2 == 0) {
            Vec3 at = onTargetBody();
            mote(at, new Vec3(0, 0.014 + rnd.nextDouble() * 0.01, 0).add(jitter(0.005)),
                    12 + rnd.nextInt(6), (float) (reach(age) * 0.03) * scale,
                    GOLD, WHITE_CORE, -0.0004f, 0.96f);
        }

        // --- close ---
        if (age == closeTick) {
            sound(pool(age), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.25f, 1.1f);
        }
        if (age == endTick) {
            // the lamp clicks off
            sound(pool(age), SoundEvents.BEACON_DEACTIVATE, 0.35f, 1.2f);
        }

        // The flash decays by 20% each tick; at 0.8 per tick it drops below the 0.03 draw
        // threshold after about 15 ticks.
        snapFlash *= 0.8f;
    }

    // ---- render ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawCue(buffer, cam, camLeft, camUp, t);
        drawShaft(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, t);
        drawPool(buffer, cam, camLeft, camUp, t);
    }

    // dark pass: shade rings spreading out from the pool, laid on the
    // surveyed floor so they follow slopes
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float b = burn(t);
        // Rings lie on the surveyed floor, so nothing is drawn before the first survey.
        if (b <= 0.03f || !surveyed) return;
        double r0 = poolRadius(t) * (1.18 - 0.2 * narrow(t));
        float w = (float) (span * 0.30);
        for (int i = 0; i < 3; i++) {
            double r = r0 + span * (0.16 + i * 0.26);
            // Alpha falls off 0.30, 0.23, 0.16 from the innermost ring outward.
            float a = (0.30f - i * 0.07f) * b * fade;
            if (a <= 0.01f) continue;
            FxGeometry.ribbon(fog, cam, camLeft, camUp, floorRing(r), w, w,
                    SHADE, SHADE, a, a * 0.5f);
        }
    }

    // ---- pieces ----

    private void drawCue(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                         Vector3f camUp, float t) {
        // The cue ring only draws before the snap, and only once floor heights exist.
        if (t >= cueTick || !surveyed) return;
        float k = cue(t);
        float a = (1f - k) * 0.35f * fade;
        if (a <= 0.02f) return;
        double r = poolRadius(t) * (1.0 + 2.2 * k);
        float w = (float) (reach(t) * 0.05 * (0.5f + k)) * scale;
        // the ring closing in on the pool
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(r), w, w,
                GOLD_DEEP, PALE_TRAIL, a, a * 0.4f);
        // growing glint at the lamp
        Vec3 top = lamp(t);
        FxGeometry.spark(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                (float) (reach(t) * 0.1 * (1f - k)) * scale, PALE_TRAIL, GOLD_DEEP,
                a * 0.8f);
    }

    private void drawShaft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        float b = burn(t);
        if (b <= 0.03f) return;
        float n = narrow(t);
        Vec3 top = lamp(t);
        Vec3 foot = pool(t);

        float rFoot = (float) (poolRadius(t) * (1.0 - 0.3 * n));
        float rTop = (float) (reach(t) * TOP_RADIUS * (1.0 - 0.35 * n));
        float breathe = 1f + 0.03f * (float) Math.sin(t * 0.2);

        // the shaft: wide pale outer cylinder, hot white core inside
        FxGeometry.cylinder(buffer, cam, top, foot, rTop * breathe, rFoot * breathe,
                SHAFT_SIDES, PALE_TRAIL, GOLD, 0.10f * b * fade, 0.26f * b * fade);
        FxGeometry.cylinder(buffer, cam, top, foot, rTop * 0.55f, rFoot * 0.62f,
                SHAFT_SIDES, WHITE_CORE, PALE_TRAIL, 0.14f * b * fade, 0.30f * b * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, top, foot,
                (float) (reach(t) * 0.05) * scale * (1f + n), WHITE_CORE, 0.22f * b * fade);

        // the lamp itself
        float glare = (float) (reach(t) * 0.14) * scale;
        FxGeometry.spark(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                glare, PLAIN_WHITE, GOLD, 0.55f * b * fade);
        // turning lens star at the lamp
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                glare * (2f + snapFlash * 2f), glare * 0.4f, 4, GOLD, WHITE_CORE,
                (0.2f + snapFlash * 0.35f) * b * fade, t * 0.05f);

        // flash disc spreading from the pool on the snap, lifted above the
        // decal so it doesn't z-fight the floor
        if (snapFlash > 0.03f) {
            // A 0.04 lift on top of DECAL_LIFT puts the disc clear of the pool decal.
            FxGeometry.disc(buffer, cam, foot.add(0, 0.04, 0), UP,
                    rFoot * (1.1f + (1f - snapFlash) * 1.3f), 24, WHITE_CORE, GOLD,
                    0.4f * snapFlash * fade, 0f);
        }
    }

    /** Golden hoops falling down the shaft toward the pool. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        float b = burn(t);
        if (b <= 0.03f) return;
        // no hoops once the effect is dying
        if (dying) return;
        float n = narrow(t);
        Vec3 top = lamp(t);
        Vec3 foot = pool(t);
        float rFoot = (float) (poolRadius(t) * (1.0 - 0.3 * n));
        float rTop = (float) (reach(t) * TOP_RADIUS * (1.0 - 0.35 * n));
        for (int i = 0; i < HOOPS; i++) {
            float k = hoop(i, t);
            if (k < 0f) continue;
            Vec3 at = top.lerp(foot, k);
            float r = rTop + (rFoot - rTop) * k;
            float a = (float) Math.sin(k * Math.PI) * 0.45f * b * fade;
            if (a <= 0.02f) continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, r * 0.1f,
                    GOLD, a, 18);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r * 0.94f, r * 0.04f,
                    WHITE_CORE, a * 0.7f, 18);
        }
    }

    /** The pool on the floor: contact rings and turning spokes. */
    private void drawPool(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        float b = burn(t);
        if (b <= 0.03f || !surveyed) return;
        float n = narrow(t);
        double r = poolRadius(t) * (1.0 - 0.3 * n);
        float w = (float) (reach(t) * 0.07) * scale;

        // contact trio: hot core → pale ring → gold edge, all on the floor ring
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(r * 0.45),
                w * 0.8f, w * 0.8f, WHITE_CORE, PALE_TRAIL, 0.22f * b * fade, 0.16f * b * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(r * 0.75),
                w, w, PALE_TRAIL, GOLD, 0.28f * b * fade, 0.2f * b * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(r),
                w * 1.4f, w * 1.4f, GOLD, WHITE_CORE,
                (0.45f + 0.25f * n) * b * fade, 0.3f * b * fade);

        // turning spokes across the pool's rim, each end placed on the floor
        float turn = spin + (t - age) * spinRate;
        for (int i = 0; i < 6; i++) {
            double a0 = turn + i * (Math.PI / 3.0);
            // Double modulo folds a possibly large angle into [0, 2π) before mapping it to a
            // bearing index.
            int b0 = (int) ((((a0 % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2)
                    * RING_POINTS) % RING_POINTS;
            Vec3 from = onFloor(b0, r * 0.92);
            Vec3 to = onFloor(b0, r * 1.14);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, w * 0.7f,
                    WHITE_CORE, 0.4f * b * fade);
        }
    }
}
