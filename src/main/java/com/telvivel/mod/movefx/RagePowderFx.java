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
 * Rage Powder effect on the caster.
 *
 *   1. Shake - on a few beats the body sheds bursts of powder motes, with a
 *      slow swirl of dust rising off it in between.
 *   2. Bloom - dust drifts off in a widening ring while tongues of dust crawl
 *      out along the floor, one bearing at a time.
 *   3. Lock - the tongues are pulled back in toward the caster and twin
 *      counter-turning spirals climb around the body, capped by two rings.
 *
 * The floor heights along each bearing are sampled once on the first tick so
 * floor decals follow the terrain.
 */
final class RagePowderFx extends AbstractSelfFx {

    // ===========================================================
    //  Setup
    // ===========================================================

    private record Tongue(int bearing, int born, double lean) {
    }

    // ---- palette -------------------------------------------------------

    private static final int DRONE = 0xFFB9E23A;
    private static final int LIME = 0xFFD9F78E;
    private static final int PALE = 0xFFF6FFE8;
    private static final int CHITIN = 0xFF4E6B18;
    private static final int GRIT = 0xFF5F564B;

    // ---- tuning --------------------------------------------------------

    private static final int NOMINAL = 48;
    private static final int SHAKE_N = 9; // beat where the shaking ends
    private static final int BLOOM_N = 22; // beat where the bloom is full
    private static final int REEK_N = 35; // beat where the winds start to lock
    private static final int LOCK_N = 41; // beat where the vortex is fully locked

    private static final int SHAKE_BEATS = 3;
    private static final int BEARINGS = 24;
    private static final int STEPS = 5;
    private static final double DECAL_LIFT = 0.05;
    private static final double FIELD_SPAN = 3.0; // filaments crawl out to this many reaches

    private static final int TONGUES = 6;
    private static final int TONGUE_POINTS = 7;
    private static final int TONGUE_RUN = 14;

    private static final int SHELLS = 3;
    private static final int COLUMN_SEGMENTS = 28;

    private static final float GRAIN_FALL = 0.0026F;
    private static final float GRAIN_DRAG = 0.93F;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final List<Tongue> tongues = new ArrayList<>();
    private final int shakeEnd;
    private final int bloomEnd;
    private final int reekEnd;
    private final int lockTick;
    private final int[] shakeTick = new int[SHAKE_BEATS];
    private final double[][] floor = new double[BEARINGS][STEPS + 1];

    private boolean surveyed;
    private double span;
    private Vec3 origin = Vec3.ZERO;
    private float shakeFlash;
    private float lockFlash;

    RagePowderFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The timing marks are chained so each phase lasts at least 4 ticks after the one before
        // and still ends before the duration runs out. Each mark is capped near the end
        // (duration-12, -8, -4) and floored by the previous mark plus a margin.
        this.shakeEnd = Math.max(4, Math.min(duration - 12, beat(SHAKE_N)));
        for (int i = 0; i < SHAKE_BEATS; i++) {
            // Spreads the beats evenly over the shake, starting at tick 1. For example, shakeEnd
            // 18 gives ticks 1, 7 and 13.
            shakeTick[i] = Math.max(1, 1 + Math.round(shakeEnd * i / (float) SHAKE_BEATS));
        }
        this.bloomEnd = Math.max(shakeEnd + 4, Math.min(duration - 8, beat(BLOOM_N)));
        this.reekEnd = Math.max(bloomEnd + 4, Math.min(duration - 4, beat(REEK_N)));
        // Here min is applied last, so the duration-2 cap takes precedence over the reekEnd+1
        // floor.
        this.lockTick = Math.min(duration - 2, Math.max(reekEnd + 1, beat(LOCK_N)));
    }

    /**
     * Scales a beat on the 48-tick nominal timeline to this effect's duration, rounded and never
     * below 1. For example, with a duration of 96, beat(9) is 18.
     */
    private int beat(int n) {
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float p) {
        float t = clamp01(p);
        return t * t * (3f - 2f * t);
    }

    // ===========================================================
    //  Floor
    // ===========================================================

    // ---- snapshot memo ---------------------------------------------------

    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    private void frameAt(float time) {
        // The memo is keyed on the exact float time. The NaN start value never compares equal, so
        // the first call always computes the box.
        if (time == memoT) {
            return;
        }
        memoT = time;
        AABB posed = posedTargetBox();
        // Falls back to the body box when no posed box is available.
        memoBox = posed != null ? posed : body();
        // reach is the largest box extent and girth is half the wider horizontal extent. For a 0.6
        // x 1.8 x 0.6 box, that gives a reach of 1.8 and a girth of 0.3.
        memoReach = Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize()));
        memoGirth = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5;
    }

    private AABB drawn(float time) {
        frameAt(time);
        return memoBox;
    }

    private double reach(float time) {
        frameAt(time);
        return memoReach;
    }

    private double girth(float time) {
        frameAt(time);
        return memoGirth;
    }

    private void survey() {
        // Runs only once. origin, span and the floor table are then frozen for the rest of the
        // effect, even if the caster moves.
        if (surveyed) {
            return;
        }
        surveyed = true;
        origin = casterGround();
        span = reach(age) * FIELD_SPAN;

        for (int i = 0; i < BEARINGS; i++) {
            double major = Math.PI * 2.0 * i / BEARINGS;
            double cx = Math.cos(major);
            double cz = Math.sin(major);
            for (int s = 0; s <= STEPS; s++) {
                // Samples STEPS+1 points from the caster out to span, including both ends.
                double r = span * s / (double) STEPS;
                floor[i][s] = surfaceUnder(origin.x + cx * r, origin.z + cz * r, origin.y);
            }
        }
    }

    private double floorAt(int bearing, double r) {
        // Maps r to a fractional sample index clamped to 0..STEPS, so r beyond span reads the last
        // sample. The 0.1 floor on span avoids dividing by zero. For example, span 6 and r 2.7
        // give seg 2.25, which blends samples 2 and 3 at 75% and 25%.
        double seg = Math.max(0.0, Math.min(STEPS, r / Math.max(0.1, span) * STEPS));
        int lo = (int) seg;
        // Clamped so that seg == STEPS does not index past the table.
        int hi = Math.min(STEPS, lo + 1);
        double f = seg - lo;
        return floor[bearing][lo] * (1.0 - f) + floor[bearing][hi] * f;
    }

    private Vec3 onFloor(int bearing, double r) {
        double major = Math.PI * 2.0 * bearing / BEARINGS;
        return new Vec3(origin.x + Math.cos(major) * r, floorAt(bearing, r) + DECAL_LIFT, origin.z + Math.sin(major) * r);
    }

    private float bloom(float time) {
        // The denominator is held at 2 or more so a short phase cannot divide by zero or jump
        // straight to full.
        return clamp01((time - shakeTick[0]) / Math.max(2f, bloomEnd - shakeTick[0]));
    }

    private float wind(float time) {
        return clamp01((time - reekEnd) / Math.max(2f, lockTick - reekEnd));
    }

    private float crawl(Tongue g, float time) {
        // A tongue reaches full length TONGUE_RUN ticks after it is born.
        return clamp01((time - g.born()) / (float) TONGUE_RUN);
    }

    // ===========================================================
    //  Tick
    // ===========================================================

    @Override
    protected void onTick() {
        // Must run before anything uses origin, span or floor, including the draw pass.
        survey();

        // --- sounds ---
        if (age == 1) {
            swaySelf(SHAKE_BEATS, Math.max(2f, shakeEnd / (SHAKE_BEATS + 0.25f)));
            sound(center(), SoundEvents.SPORE_BLOSSOM_BREAK, 0.65f, 0.95f);
            sound(center(), SoundEvents.AZALEA_LEAVES_BREAK, 0.45f, 0.9f);
        }

        // --- wake the animations ---
        if (age <= shakeEnd) {
            shakeAct();
        } else if (age <= reekEnd) {
            bloomAct();
        }
        if (age >= reekEnd) {
            lockAct();
        }

        // The flashes decay every tick. At 0.80 per tick, a flash of 1 falls to about 0.11 after
        // 10 ticks.
        shakeFlash *= 0.80f;
        lockFlash *= 0.88f;
    }

    /**
     * On each shake beat a burst of powder motes is flung outward from the
     * body; in between, a slow swirl of dust rises off it.
     */
    private void shakeAct() {
        for (int i = 0; i < shakeTick.length; i++) {
            if (age == shakeTick[i]) {
                shakeFlash = 1f;
                sound(center(), SoundEvents.WOOL_BREAK, 0.45f, 1.15f + i * 0.12f);
                sound(center(), SoundEvents.SAND_BREAK, 0.34f, 0.95f + i * 0.10f);

                for (int k = 0; k < 16; k++) {
                    Vec3 at = onBody();
                    Vec3 out = at.subtract(center());
                    // A point exactly at the center has no outward direction, so a random
                    // direction is used instead.
                    Vec3 push = out.lengthSqr() > 1.0E-6 ? out.normalize() : jitter(1).normalize();
                    mote(at, push.scale(0.055 + rnd.nextDouble() * 0.075).add(0, 0.03, 0).add(jitter(0.014)),
                            26 + rnd.nextInt(16), (float) (reach(age) * 0.019) * scale,
                            (rnd.nextBoolean() ? DRONE : LIME), CHITIN, GRAIN_FALL, GRAIN_DRAG);
                }
            }
        }
        // a quiet swirl of dust off the body
        if (age % 2 == 0) {
            puff(onBody(), jitter(0.02).add(0, 0.014, 0), 22 + rnd.nextInt(10),
                    (float) (girth(age) * 0.50), 0.022f, CHITIN, 0.20f, GRAIN_FALL, GRAIN_DRAG);
        }
    }

    /**
     * Dust pours off the body in a widening ring while tongues of dust crawl
     * out along the floor, each starting on its own tick.
     */
    private void bloomAct() {
        float b = bloom(age);

        // the dust falls off in a wide, lazy ring
        if (age % 2 == 0) {
            double r = girth(age) * (1.10 + 1.0 * b);
            double a = rnd.nextDouble() * Math.PI * 2;
            double lift = rnd.nextDouble() * drawn(age).getYsize();
            Vec3 at = new Vec3(center().x + Math.cos(a) * r, drawn(age).minY + lift, center().z + Math.sin(a) * r);
            mote(at, jitter(0.016).add(0, 0.008, 0), 24 + rnd.nextInt(14),
                    (float) (reach(age) * 0.016) * scale, LIME, DRONE, GRAIN_FALL * 0.6f, 0.95f);
        }
        // a lighter dust flicker around the body
        if (age % 3 == 0) {
            puff(onBody().add(jitter(girth(age) * 0.4)), jitter(0.012).add(0, 0.01, 0), 26 + rnd.nextInt(12),
                    (float) (girth(age) * 0.65), 0.026f, CHITIN, 0.16f, GRAIN_FALL * 0.5f, GRAIN_DRAG + 0.01f);
        }
        // a patter of sand underfoot while the dust settles
        if (age % 5 == 0) {
            sound(center(), SoundEvents.POWDER_SNOW_STEP, 0.26f, 0.95f + b * 0.35f);
        }

        // a new tongue every few ticks, up to the cap
        if (tongues.size() < TONGUES && age % 3 == 0) {
            int i = tongues.size();
            // Spaces the tongues evenly around the circle. With 24 bearings and 6 tongues, they
            // land on bearings 0, 4, 8, 12, 16 and 20, which is 60 degrees apart.
            tongues.add(new Tongue((int) Math.round((BEARINGS / (double) TONGUES) * i) % BEARINGS,
                    age, (rnd.nextDouble() - 0.5) * 0.8));
            if (i % 2 == 0) {
                sound(origin, SoundEvents.GRASS_BREAK, 0.30f, 0.95f + i * 0.08f);
            }
        }
        // a puff at the crawl front of a random tongue
        if (!tongues.isEmpty() && age % 2 == 0) {
            Tongue g = tongues.get(rnd.nextInt(tongues.size()));
            // The puff follows the eased crawl front, from the origin out to span.
            Vec3 at = onFloor(g.bearing(), span * ease(crawl(g, age)));
            puff(at, new Vec3(0, 0.024, 0).add(jitter(0.014)), 20 + rnd.nextInt(10),
                    (float) (girth(age) * 0.45), 0.02f, GRIT, 0.18f, GRAIN_FALL, GRAIN_DRAG);
        }
    }

    /**
     * The winds lock: a didgeridoo note over a beehive buzz, then motes are
     * drawn from along the tongues back in toward the caster.
     */
    private void lockAct() {
        if (age == reekEnd) {
            lockFlash = 1f;
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.90f);
            sound(center(), SoundEvents.BEEHIVE_WORK, 0.40f, 1.20f);
            traumaNear(0.06f, 16);
        }
        float w = wind(age);

        // the vortex pulls the field in with visible momentum
        if (age % 2 == 0 && !tongues.isEmpty()) {
            Tongue g = tongues.get(rnd.nextInt(tongues.size()));
            // Draws from points that move inward as the winds lock. At w = 1, the source lies
            // between 0.11 and 0.25 of span.
            Vec3 from = onFloor(g.bearing(), span * (1.0 - 0.75 * w) * (0.45 + rnd.nextDouble() * 0.55));
            Vec3 home = center();
            mote(from, home.subtract(from).normalize().scale(0.10 + rnd.nextDouble() * 0.07).add(0, 0.02, 0),
                    14 + rnd.nextInt(8), (float) (reach(age) * 0.016) * scale, DRONE, PALE, 0f, 0.96f);
        }
        // once fully locked, motes rise off the body
        if (age > lockTick && age % 2 == 0) {
            mote(onBody(), new Vec3(0, 0.03, 0).add(jitter(0.014)), 18 + rnd.nextInt(10),
                    (float) (reach(age) * 0.015) * scale, LIME, DRONE, GRAIN_FALL * 0.4f, 0.96f);
        }
        if (age % 8 == 0) {
            sound(center(), SoundEvents.BEE_POLLINATE, 0.24f, 1.05f);
        }
    }

    // ===========================================================
    //  Draw
    // ===========================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the survey, because origin, span and floor are not set until
        // then.
        if (!surveyed || fade <= 0.03f) {
            return;
        }

        drawShells(buffer, cam, t);
        drawTongues(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, t);
        drawSettled(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Three nested sphere bands around the body, each swelling in a little
     * after the previous one and rolling on a tilted axis in alternating
     * directions, with a horizontal ring at the center; the winds pull them
     * back in.
     */
    private void drawShells(VertexConsumer buffer, Vec3 cam, float t) {
        float b = bloom(t);
        if (b <= 0.02f) {
            return;
        }
        // At full wind the shells keep a quarter of their growth beyond the base radius.
        float in = 1f - 0.75f * wind(t); // the winds pull the shells in

        AABB box = drawn(t);
        Vec3 c = box.getCenter();
        for (int i = 0; i < SHELLS; i++) {
            // Staggers the shells. Shell i begins once b exceeds 0.22*i/1.3, so the third shell
            // starts at a b of about 0.34.
            float k = clamp01(b * 1.3f - i * 0.22f);
            if (k <= 0.02f) {
                continue;
            }
            float r = (float) (girth(t) * (1.15 + 0.85 * ease(k) * in));
            float lat = 0.30f + 0.16f * i; // each shell a wider latitude band
            // Even shells roll one way and odd shells the other. Outer shells roll a little
            // faster.
            double roll = t * (0.030 + 0.012 * i) * (i % 2 == 0 ? 1 : -1);
            Vec3 axis = new Vec3(Math.sin(roll) * 0.22, 1.0, Math.cos(roll) * 0.22).normalize();

            // Outer shells are fainter, by 18% per step.
            float a = (0.16f + 0.12f * shakeFlash) * k * fade * (1f - i * 0.18f);
            FxGeometry.sphereBand(buffer, cam, c, axis, r, -lat, lat, 2, 20,
                    CHITIN, DRONE, a * 0.55f, a);
        }

        // the ring around the body's center
        float a = (0.22f + 0.20f * shakeFlash) * b * fade;
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, (float) (girth(t) * (1.25 + 0.75 * ease(b) * in)),
                0.10f * scale, LIME, a, 26);
    }

    /**
     * Each tongue as a pair of ribbons following the floor, growing outward
     * along its crawl and shrinking back as the winds lock.
     */
    private void drawTongues(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (tongues.isEmpty()) {
            return;
        }
        float home = wind(t);
        for (int i = 0; i < tongues.size(); i++) {
            Tongue g = tongues.get(i);
            // Tongues shrink to nothing as the wind reaches 1.
            float k = crawl(g, t) * (1f - home); // a tongue pulled to the core recedes
            if (k <= 0.02f) {
                continue;
            }
            // flickering strength, per tongue
            float a = (0.30f + 0.22f * (float) Math.sin(t * 0.18 + i)) * k * fade;
            // The sine can push the strength to zero or below, so a faint tongue is skipped for
            // that frame.
            if (a <= 0.02f) {
                continue;
            }

            Vec3[] pts = new Vec3[TONGUE_POINTS];
            for (int p = 0; p < TONGUE_POINTS; p++) {
                double f = p / (double) (TONGUE_POINTS - 1);
                // Points run from just outside the body (1.1 girth) to the eased crawl length. The
                // tip reaches span only when the crawl is complete.
                double r = girth(t) * 1.10 + (span - girth(t) * 1.10) * ease(k) * f;
                // floorMod keeps a leaned bearing inside 0..BEARINGS-1 when the lean goes negative
                // at bearing 0.
                int b = Math.floorMod(g.bearing() + (int) Math.round(g.lean() * f * 2), BEARINGS);
                // Arches the ribbon slightly, peaking midway at 0.18 girth above the floor.
                pts[p] = onFloor(b, r).add(0, Math.sin(f * Math.PI) * girth(t) * 0.18, 0);
            }

            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (girth(t) * 0.55) * scale,
                    (float) (girth(t) * 0.16) * scale, DRONE, CHITIN, a, a * 0.30f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (girth(t) * 0.16) * scale, 0.04f * scale,
                    LIME, PALE, a * 0.80f, 0f);
        }
    }

    /**
     * Once the winds lock: two counter-turning spirals climbing from the feet
     * around the body, and two rings stacked above its head.
     */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, float t) {
        float w = wind(t);
        if (w <= 0.02f) {
            return;
        }

        AABB box = drawn(t);
        Vec3 f = new Vec3(box.getCenter().x, box.minY + 0.06, box.getCenter().z);
        float a = (0.26f + 0.24f * lockFlash) * w * fade;

        // twin counter-turning spirals
        FxGeometry.spiralDir(buffer, cam, f.x, f.y, f.z, UP, (float) (girth(t) * 1.35),
                (float) (box.getYsize() * 1.12), 2.4f, (float) (t * 0.075), (float) (girth(t) * 0.22) * scale, DRONE, a, COLUMN_SEGMENTS, 1f);
        FxGeometry.spiralDir(buffer, cam, f.x, f.y, f.z, UP, (float) (girth(t) * 1.05),
                (float) (box.getYsize() * 1.05), 3.1f, (float) (-t * 0.055), (float) (girth(t) * 0.10) * scale, LIME, a * 0.75f, COLUMN_SEGMENTS, 1f);

        // the rings above the head
        Vec3 c = box.getCenter();
        FxGeometry.ringDir(buffer, cam, c.x, box.maxY + reach(t) * 0.14, c.z, UP, (float) (girth(t) * 0.90), 0.09f * scale, DRONE, a * 0.9f, 22);
        FxGeometry.ringDir(buffer, cam, c.x, box.maxY + reach(t) * 0.24, c.z, UP, (float) (girth(t) * 0.58), 0.06f * scale, PALE, a * 0.7f, 20);
    }

    /**
     * A ring of settled dust on the floor around the caster, following the
     * terrain and widening as the bloom goes on.
     */
    private void drawSettled(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Uses a floor of 4 ticks instead of the 2 used in bloom(), so this ring grows over a
        // slightly different span on short durations.
        float k = clamp01((t - shakeTick[0]) / Math.max(4f, bloomEnd - shakeTick[0]));
        if (k <= 0.02f) {
            return;
        }
        double r = girth(t) * 1.20 + span * 0.16 * ease(k);
        float a = 0.24f * k * fade;

        Vec3 prev = null;
        // Goes to BEARINGS inclusive so the last segment returns to bearing 0 and closes the ring.
        for (int i = 0; i <= BEARINGS; i++) {
            Vec3 p = onFloor(i % BEARINGS, r);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, (float) (girth(t) * 0.42) * scale, GRIT, a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, (float) (girth(t) * 0.14) * scale, CHITIN, a * 1.2f);
            }
            prev = p;
        }
    }
}
