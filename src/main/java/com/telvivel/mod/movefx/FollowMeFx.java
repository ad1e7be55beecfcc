package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Follow Me.</b> A self effect around the caster, in contiguous phases:
 * <b>Channel</b> (a pale belt and motes rise up the caster&rsquo;s body),
 * <b>Summon</b> (three rings spread over the surveyed terrain on their own ticks),
 * <b>Gather</b> (gold lures fly in from the edge of the survey to the caster),
 * <b>Mark</b> (a lock mark of stacked rings, spokes, a spike and a star burst held above
 * the caster, with one flash when it appears) and a faint gold ring bobbing around the
 * caster&rsquo;s middle from the gather onward.
 */
final class FollowMeFx extends AbstractSelfFx {

    private static final int GOLD = 0xFFFFC53A;
    private static final int GOLD_DEEP = 0xFFB4741A;
    private static final int WHITE_CORE = 0xFFFFF8DC;
    private static final int PALE_TRAIL = 0xFFFFE9A8;
    private static final int PLAIN_WHITE = 0xFFFFFFFF;

    private static final int NOMINAL = 46;
    private static final int CALL_N = 8;
    private static final int[] RING_N = {6, 11, 16};
    private static final int PULL_N = 20;
    private static final int MARK_N = 34;
    private static final int RING_POINTS = 24;
    private static final int RING_STEPS = 5;
    private static final double DECAL_LIFT = 0.05;
    private static final double FIELD_SPAN = 3.4;
    /** A summon ring spreads over the terrain over this many ticks. */
    private static final float RING_TRAVEL = 12f;
    /** Cap on simultaneous drawn lures, and how long one takes to fly in. */
    private static final int MAX_LURES = 34;
    private static final int LURE_LIFE = 9;
    /** Lock-marker stacked rings, stepping smaller and lower below the apex. */
    private static final int MARK_RINGS = 3;
    /** Spokes radiating from the apex, also the star burst's point count. */
    private static final int MARK_SPOKES = 6;
    /** Segments per lock-marker ring. */
    private static final int MARK_SIDES = 20;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A live lure. The bearing indexes the ground-ring survey, {@code lift} raises its start
     * by a fraction of the body height, {@code born} times its eased approach, {@code wide}
     * varies its ribbon width.
     */
    private record Lure(int bearing, double lift, int born, float wide) {}

    private final List<Lure> lures = new ArrayList<>();
    private final int callEnd;
    private final int[] ringTick = new int[RING_N.length];
    private final int pullTick;
    private final int markTick;

    /** Ground elevation at each ring point ([point][step], step 0 at the caster). */
    private final double[][] floor = new double[RING_POINTS][RING_STEPS + 1];
    private boolean surveyed;
    private double span;
    private Vec3 origin = Vec3.ZERO;

    private float markFlash;

    /** Single-entry cache for the pose-synced box and the derived body extents. */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach, memoGirth;

    FollowMeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // At least 3 ticks, so the channel phase has room and k = age/callEnd never divides by
        // zero.
        this.callEnd = Math.max(3, beat(CALL_N));
        for (int i = 0; i < RING_N.length; i++) {
            // strictly increasing after the call — the summons stay staggered
            ringTick[i] = Math.max(callEnd - 2 + i, beat(RING_N[i]));
        }
        // Gathering starts at least two ticks after the last ring. For duration 46 this gives
        // max(18, 20) = 20.
        this.pullTick = Math.max(ringTick[RING_N.length - 1] + 2, beat(PULL_N));
        // The mark is held at least four ticks before the end, so its flash and fade-in get drawn.
        // For duration 46 it is min(42, max(26, 34)) = 34. A very short duration can push the
        // duration-4 cap below pullTick+6.
        this.markTick = Math.min(duration - 4, Math.max(pullTick + 6, beat(MARK_N)));
    }

    /** Scale a NOMINAL tick onto the duration, at least 1. */
    private int beat(int nominal) {
        // The product is cast to float before the division, so nominal ticks scale without
        // truncation. For duration 23, beat(8) = round(8*23/46) = 4; for duration 46 every nominal
        // tick maps to itself.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    /** Smoothstep — the shape that holds longer in its middle, so motion reads unhurried. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /** Refresh the pose-synced box + derived spans whenever the time value changes. */
    private void frameAt(float t) {
        // memoT starts as NaN, which compares unequal to every float, so the first call always
        // fills the cache. Each later call with the same t reuses one box fetch for drawn, reach
        // and girth together.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : body();
        // Reach is the largest box extent, floored at 0.8. Girth is half the wider horizontal
        // extent, floored at 0.3, so tiny or degenerate boxes still give visible rings.
        memoReach = Math.max(0.8,
                Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize())));
        memoGirth = Math.max(0.3, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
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

    /** Find the ground around the caster — the surface for the summon rings and the lure starts. */
    private void survey() {
        // The survey runs only once. The origin and span are fixed from the first tick, so the
        // rings and lure starts stay on the ground where the effect began even if the caster
        // moves.
        if (surveyed) return;
        surveyed = true;
        this.origin = casterGround();
        // For a reach of 1.8 the span is 1.8*3.4 = 6.12 blocks. Ground is sampled at six radii per
        // bearing, from 0 to the full span.
        this.span = reach(age) * FIELD_SPAN;
        for (int i = 0; i < RING_POINTS; i++) {
            double a = i * (Math.PI * 2 / RING_POINTS);
            double cx = Math.cos(a), cz = Math.sin(a);
            for (int s = 0; s <= RING_STEPS; s++) {
                double r = span * s / (double) RING_STEPS;
                floor[i][s] = surfaceUnder(origin.x + cx * r, origin.z + cz * r, origin.y);
            }
        }
    }

    /** Ground elevation at radius {@code r} along bearing {@code bearing} (linear between steps). */
    private double floorAt(int bearing, double r) {
        // Maps a radius onto the step grid, clamped to 0..RING_STEPS. A span floored at 0.1 avoids
        // dividing by zero. With span 3.4, r = 1.7 gives k = 2.5, halfway between steps 2 and 3.
        double k = Math.max(0, Math.min(RING_STEPS, r / Math.max(0.1, span) * RING_STEPS));
        // At the outer edge hi is clamped, so lo = hi = RING_STEPS and no index runs past the
        // array.
        int lo = (int) k, hi = Math.min(RING_STEPS, lo + 1);
        double f = k - lo;
        return floor[bearing][lo] * (1 - f) + floor[bearing][hi] * f;
    }

    private Vec3 onFloor(int bearing, double r) {
        double a = bearing * (Math.PI * 2 / RING_POINTS);
        return new Vec3(origin.x + Math.cos(a) * r, floorAt(bearing, r) + DECAL_LIFT,
                origin.z + Math.sin(a) * r);
    }

    /** Progress 0..1 of summon ring {@code i}, given a (possibly fractional) tick. */
    private float ringLife(int i, float t) {
        return clamp01((t - ringTick[i]) / RING_TRAVEL);
    }

    // ---- per-tick sim -----------------------------------------------------------------

    @Override
    protected void onTick() {
        survey();

        // --- Channel immediately: pale growth sweep + one calming lead-in ------------
        if (age == 1) {
            // The channel sweep spans almost the whole effect but is never shorter than 6 ticks.
            channelSelf(Math.max(6f, duration - 6f));
            sound(center(), SoundEvents.BELL_BLOCK, 0.7f, 1.35f);
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.5f, 1.6f);
        }
        if (age <= callEnd) {
            // callEnd is at least 3, so this division is always defined. The motes reach the box
            // top on the last call tick.
            float k = (float) age / callEnd; // motes rise up the body over the call
            Vec3 c = center();
            AABB b = drawn(age);
            double y = b.minY + b.getYsize() * k;
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = new Vec3(c.x + Math.cos(a) * girth(age) * 1.05, y,
                        c.z + Math.sin(a) * girth(age) * 1.05);
                mote(at, new Vec3(0, 0.03 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                        10 + rnd.nextInt(6), 0.05f * scale, WHITE_CORE, GOLD, 0f, 0.94f);
            }
        }

        // --- Summon: three modest independent rings spread over the terrain in turn ---
        for (int i = 0; i < ringTick.length; i++) {
            if (age == ringTick[i]) {
                sound(origin, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.15f + i * 0.2f);
                // a narrow pale puff ring near the caster
                for (int k = 0; k < 8; k++) {
                    int b = rnd.nextInt(RING_POINTS);
                    double ang = b * (Math.PI * 2 / RING_POINTS);
                    Vec3 at = onFloor(b, girth(age) * 1.1);
                    puff(at, new Vec3(Math.cos(ang) * 0.03, 0.035, Math.sin(ang) * 0.03),
                            14 + rnd.nextInt(6), 0.16f * scale, 0.02f, PALE_TRAIL, 0.24f, 0.0014f, 0.93f);
                }
            }
        }

        // --- Gather: lures drift in from the survey to the caster ---------------------
        if (age >= pullTick && age < markTick) {
            // The spawn count grows by one every two ticks: 2 at pullTick, 4 four ticks later.
            // MAX_LURES caps the live total.
            int n = 2 + (age - pullTick) / 2;
            for (int i = 0; i < n && lures.size() < MAX_LURES; i++) {
                lures.add(new Lure(rnd.nextInt(RING_POINTS), 0.15 + rnd.nextDouble() * 0.85,
                        age, 0.055f + rnd.nextFloat() * 0.05f));
            }
            if (age == pullTick) {
                sound(center(), SoundEvents.BREEZE_INHALE, 0.55f, 1.5f);
            }
            if ((age - pullTick) % 4 == 0) {
                // a faint tick whose pitch rises toward the mark
                float prog = (age - pullTick) * 0.02f;
                sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.55f + prog);
            }
        }

        // --- Mark: ONE calm target-lock flash at the lock tick ------------------------
        if (age == markTick) {
            markFlash = 1f;
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 1.5f);
            sound(center(), SoundEvents.BELL_RESONATE, 0.6f, 1.1f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.9f);
            traumaNear(0.08f, 16);
            // a single soft radiating burst off the apex — a few pale/gold motes only
            Vec3 crown = markApex(age);
            for (int k = 0; k < 22; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.35 + rnd.nextDouble() * 0.5, Math.sin(a)).normalize();
                mote(crown.add(jitter(0.12 * scale)), out.scale(0.06 + rnd.nextDouble() * 0.09),
                        18 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? GOLD : WHITE_CORE, PALE_TRAIL, 0f, 0.95f);
            }
        }

        // --- Hold: a faint trail of gold motes rising off the caster -----------------
        if (age > markTick && age % 2 == 0) {
            mote(onBody(), new Vec3(0, 0.035, 0).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.045f * scale, GOLD, WHITE_CORE, 0f, 0.96f);
        }

        // A lure lives LURE_LIFE+1 ticks, which covers its full flight, since k reaches 1 at
        // born+LURE_LIFE.
        lures.removeIf(l -> age - l.born() > LURE_LIFE);
        // The flash decays geometrically. After 10 ticks it is about 0.86^10 ≈ 0.22 of its peak,
        // so the star burst shrinks back toward its base size.
        markFlash *= 0.86f;
    }

    // ---- per-frame render -------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // floor holds zeros until the first tick surveys the ground, so nothing is drawn before
        // that.
        if (!surveyed) return;

        drawCall(buffer, cam, t);
        drawSummons(buffer, cam, camLeft, camUp, t);
        drawLures(buffer, cam, camLeft, camUp, t);
        // Starting one tick early lets interpolated frames just before the lock show the mark. In
        // those frames in is 0, so it draws at the 0.35 base alpha.
        if (t >= markTick - 1) {
            drawMark(buffer, cam, camLeft, camUp, t);
        }
        drawWaist(buffer, cam, t);
    }

    /** The Channel: a short pale belt sweeps up the caster's own silhouette. */
    private void drawCall(VertexConsumer buffer, Vec3 cam, float t) {
        if (t > callEnd + 3) return;
        float k = clamp01(t / callEnd);
        AABB b = drawn(t);
        double y = b.minY + b.getYsize() * ease(k);
        // sin(k*PI) makes the belt fade in and out over the call. k is clamped, so after callEnd
        // alpha is 0 and the early return catches it.
        float a = (float) Math.sin(Math.min(1f, k) * Math.PI) * 0.75f * fade;
        if (a <= 0.02f) return;
        Vec3 c = center();
        FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, (float) (girth(t) * 1.12),
                0.12f * scale, WHITE_CORE, a, 22);
        FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, (float) (girth(t) * 1.3),
                0.06f * scale, GOLD, a * 0.6f, 22);
    }

    /** The staggered summons: gold rings following the real terrain, each easing in and out. */
    private void drawSummons(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < ringTick.length; i++) {
            float k = ringLife(i, t);
            // A ring is drawn only strictly inside its travel. Its alpha, sin(k*PI), is zero at
            // both ends anyway.
            if (k <= 0f || k >= 1f) continue;
            // summon ring grows outward from the caster's body to the survey span
            double r = girth(t) * 1.1 + (span - girth(t) * 1.1) * ease(k);
            float a = (float) Math.sin(k * Math.PI) * 0.65f * fade;
            if (a <= 0.02f) continue;
            Vec3[] pts = new Vec3[RING_POINTS + 1];
            // One extra point repeats bearing 0 through the modulo, which closes the ribbon into a
            // loop.
            for (int p = 0; p <= RING_POINTS; p++) pts[p] = onFloor(p % RING_POINTS, r);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (0.20f - 0.10f * k) * scale,
                    (0.20f - 0.10f * k) * scale, GOLD, WHITE_CORE, a, a * 0.75f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f * scale, 0.05f * scale,
                    WHITE_CORE, PLAIN_WHITE, a * 0.9f, a * 0.9f);
        }
    }

    /** The Gather: lure ribbons ease in from the survey edge to the caster's center. */
    private void drawLures(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lures.isEmpty()) return;
        Vec3 c = drawn(t).getCenter();
        double bodyTop = drawn(t).getYsize();
        for (Lure l : lures) {
            // Nothing is drawn on the spawn tick itself (k = 0). The flight starts on the next
            // frame.
            float k = clamp01((t - l.born()) / (float) LURE_LIFE);
            if (k <= 0f) continue;
            float e = k * k; // accelerates inward like something returning home
            Vec3 birth = onFloor(l.bearing(), span);
            Vec3 start = new Vec3(birth.x, birth.y + bodyTop * l.lift(), birth.z);
            Vec3 head = start.lerp(c, e);
            // The tail lags the head by 0.22 of the eased path. Near the start it is pinned to the
            // start point, so the ribbon grows out from there.
            Vec3 tail = start.lerp(c, Math.max(0f, e - 0.22f)); // trailing comet tail
            // Alpha rises with k but is cut by up to 35% as the lure nears the centre. At k = 1 it
            // is 0.65 of full.
            float a = (0.3f + 0.7f * k) * (1f - k * k * 0.35f) * fade; // fades as it arrives
            Vec3[] path = {tail, tail.lerp(head, 0.55), head};
            // a deep-gold tail brightening to gold at the head
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, l.wide() * 0.35f * scale,
                    l.wide() * scale, GOLD_DEEP, GOLD, a * 0.55f, a);
            // a brighter segment at the leading edge
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail.lerp(head, 0.6), head,
                    l.wide() * 0.45f * scale, WHITE_CORE, a * 0.9f);
        }
    }

    /** Point above the caster's current box where the lock mark is centred. */
    private Vec3 markApex(float t) {
        AABB b = drawn(t);
        // Keep the marker over the CENTER of the caster's current visible body, held above the
        // height for the current pose — never sampled off to a shoulder.
        return new Vec3(b.getCenter().x, b.maxY + reach(t) * 0.42, b.getCenter().z);
    }

    /**
     * The lock mark: stacked gold rings shrinking downward from the apex, slowly turning spokes
     * around the top ring, a spike pointing down at the caster and a star burst at its tip.
     */
    private void drawMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Alpha eases from 0.35 to 0.9 of fade over five ticks after markTick.
        float in = clamp01((t - markTick) / 5f);
        // fades in over five ticks, then holds
        float a = (0.35f + 0.55f * ease(in)) * fade;
        if (a <= 0.02f) return;
        Vec3 apex = markApex(t);
        double ext = reach(t);
        double drop = ext * 0.11;
        float base = (float) (ext * 0.4);
        double spin = t * 0.055; // slow rotation of the spokes
        for (int i = 0; i < MARK_RINGS; i++) {
            // This needs MARK_RINGS of at least 2, or the division is by zero. With 3 rings f
            // takes the values 0, 0.5 and 1, so radii run base, 0.69·base and 0.38·base.
            float f = i / (float) (MARK_RINGS - 1);
            float r = base * (1f - 0.62f * f);
            Vec3 at = apex.subtract(0, drop * i, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, (0.085f - 0.02f * f) * scale, GOLD,
                    a * (1f - 0.25f * f), MARK_SIDES);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, 0.03f * scale, WHITE_CORE, a * 0.8f,
                    MARK_SIDES);
        }
        Vec3 top = apex;
        for (int i = 0; i < MARK_SPOKES; i++) {
            double ang = spin + i * (Math.PI * 2f / MARK_SPOKES);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.segment(buffer, cam, camLeft, camUp, top.add(out.scale(base * 0.92)),
                    top.add(out.scale(base * 1.32)), 0.06f * scale, PALE_TRAIL, a * 0.8f);
        }
        // a narrow spike from the lowest ring pointing down toward the caster
        Vec3 point = apex.subtract(0, drop * 3.0, 0);
        FxGeometry.spike(buffer, cam, camLeft, camUp, apex.subtract(0, drop * 2.0, 0), point,
                (float) (ext * 0.06), GOLD, WHITE_CORE, a * 0.9f);
        // a star burst at the spike tip, larger and brighter right after the flash
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, point.x, point.y, point.z,
                (float) (ext * (0.10 + markFlash * 0.24)), 0.05f * scale, MARK_SPOKES,
                WHITE_CORE, PLAIN_WHITE, (0.30f + markFlash * 0.40f) * fade, t * 0.08f);
    }

    /**
     * From the gather onward: a faint gold ring with a white core around the caster's middle,
     * breathing in brightness and bobbing slowly.
     */
    private void drawWaist(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < pullTick) return;
        // The waist ring fades in over eight ticks from pullTick. Its breathing sine keeps alpha
        // between 0.06 and 0.5 before fade is applied.
        float in = clamp01((t - pullTick) / 8f);
        float a = (0.28f + 0.22f * (float) Math.sin(t * 0.14)) * in * fade; // one calm gold breath
        if (a <= 0.02f) return;
        Vec3 c = drawn(t).getCenter(); // body center every frame
        // a slow vertical drift so the ring settles over the caster rather than sitting static
        double bob = Math.sin(t * 0.09) * reach(t) * 0.05;
        FxGeometry.ringDir(buffer, cam, c.x, c.y + bob, c.z, UP, (float) (girth(t) * 1.35),
                0.09f * scale, GOLD, a, RING_POINTS);
        FxGeometry.ringDir(buffer, cam, c.x, c.y + bob, c.z, UP, (float) (girth(t) * 1.35),
                0.03f * scale, WHITE_CORE, a * 0.7f, RING_POINTS);
    }
}
