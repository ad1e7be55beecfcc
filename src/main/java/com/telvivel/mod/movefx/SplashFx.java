package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SPLASH — the useless move, played for the comedy. Three flops of falling weight, each
 * slapping dust rings out across the floor, throwing grit and raising dust clouds, with
 * arcs of air around her after every slap. Once the flops are done a small gold spark
 * appears on her crown, rises, and then fizzles out.
 */
final class SplashFx extends AbstractSelfFx {

    // Three impact weights — the class of the jump. Everything below scales by them.
    private static final float[] WEIGHT = {1.0F, 0.72F, 0.48F};

    private static final float RING_LIFE = 9.0F;     // shockwave travel, game ticks
    private static final float AIR_LIFE = 6.0F;      // lifetime of the air arcs, ticks
    private static final float RISE = 5.0F;          // the spark rising above her crown
    private static final float FIZZLE = 4.0F;        // and fizzling out again
    private static final int RING_POINTS = 20;
    private static final int RING_STEPS = 4;
    /** Everything on the ground is raised this much — never in the ground itself. */
    private static final double DECAL_LIFT = 0.05;
    /** Surveyed radius around her, in multiples of her reach. */
    private static final double FIELD_SPAN = 2.4;
    /** Survey the ground again only after she actually travels this far. */
    private static final double RESURVEY = 0.4;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One impact: a ring that leaves her feet at {@code born} and rolls outward. */
    private record Slap(int index, int born) {}

    private final List<Slap> slaps = new ArrayList<>();
    private final float period;
    private final int[] flopTick = new int[3];
    private final int stillTick;
    private final int jokeTick;
    private final int endTick;
    // Ground heights sampled along RING_POINTS bearings at RING_STEPS + 1 radii.
    private final double[][] floor = new double[RING_POINTS][RING_STEPS + 1];
    private boolean surveyed;
    private double span;
    private Vec3 origin = Vec3.ZERO;
    // The closing beat.
    private boolean sparked;
    private boolean died;

    // The drawn box is worked out once per frame time and shared by every accessor.
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    SplashFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);

        // The three flops land an equal stride apart, spread over the first part of the
        // move as measured on the nominal 46-tick length.
        period = Math.max(4.0F, (beat(28) - 1) / 3.25F);
        // Each flop lands half a stride into its slot, one tick late. With a stride of 8.31 the
        // flops land on ticks 5, 13 and 22.
        for (int i = 0; i < 3; i++) flopTick[i] = 1 + Math.round(period * (i + 0.5F));

        // The closing beats, scaled from nominal ticks and kept inside the duration.
        int last = flopTick[2];
        // The still beat comes at least two ticks after the last flop, even when beat(31) would
        // fall earlier on a short duration.
        stillTick = Math.max(last + 2, beat(31));
        // The spark is capped at duration - 6, which leaves room for the five-tick rise before the
        // fizzle. When the move is very short, this cap wins over the stillTick + 2 floor.
        jokeTick = Math.min(duration - 6, Math.max(stillTick + 2, beat(35)));
        // Capped at duration - 1 so the closing step sound still fires inside the move. Otherwise
        // it comes at least four ticks after the spark.
        endTick = Math.min(duration - 1, Math.max(jokeTick + 4, beat(42)));
    }

    /** A tick on the nominal 46-tick timeline, scaled to this duration. */
    private int beat(int nominal) {
        // Rescales a tick from the 46-tick nominal timeline, rounded and never below 1. For a
        // 23-tick duration, beat(28) is round(14.0) = 14.
        return Math.max(1, Math.round(nominal * duration / 46.0F));
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : Math.min(1.0F, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3.0F - 2.0F * e);
    }

    /** This frame's drawn box, memoized — every accessor below reads the same slot. */
    private void frameAt(float t) {
        // Exact float equality is enough here because every accessor in one frame passes the same
        // t. NaN never equals itself, so the very first call always computes.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : body();
        // Reach is the longest side of the box, with a floor of 0.6 so a tiny body still gets
        // effects of a visible size.
        memoReach = Math.max(0.6, Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize())));
        // Girth is half the wider horizontal side, with a floor of 0.25.
        memoGirth = Math.max(0.25, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
    }

    /** The box SHE is standing in this frame (posed while it holds a pose, rest otherwise). */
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

    /** The emitter: the top of her box, centred on the live head when it is close enough. */
    private Vec3 crown(float t) {
        AABB box = drawn(t);
        Vec3 h = liveHead(t);
        Vec3 c = h != null ? h : box.getCenter();
        return new Vec3(c.x, box.maxY, c.z);
    }

    private Vec3 liveHead(float t) {
        net.minecraft.world.entity.Entity u = targetEntity();
        if (u == null) return null;
        Vec3 h = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (h == null) return null;
        AABB b = drawn(t);
        double window = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // The head is used only if it lies within one reach of the box centre. A rig part that is
        // far off, such as one read from a stale pose, falls back to the box centre.
        return h.distanceToSqr(b.getCenter()) < window * window ? h : null;
    }

    /** Re-survey the arena around her current feet; the waves back onto this floor. */
    private void survey() {
        Vec3 here = casterGround();
        // The survey is redone only after she has moved more than RESURVEY from the last origin.
        // Staying near the same spot reuses the sampled floor.
        if (surveyed && here.distanceToSqr(origin) < RESURVEY * RESURVEY) return;
        surveyed = true;
        origin = here;
        // The span is fixed at survey time. If she grows or shrinks later, the rings keep the old
        // field size until the next resurvey.
        span = reach(age) * FIELD_SPAN;
        for (int i = 0; i < RING_POINTS; i++) {
            // 0.314159... is π/10, which gives 20 evenly spaced bearings around her.
            double a = 0.3141592653589793 * i;   // 2π / RING_POINTS
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            for (int s = 0; s <= RING_STEPS; s++) {
                double r = span * s / (double) RING_STEPS;
                floor[i][s] = surfaceUnder(origin.x + cx * r, origin.z + cz * r, origin.y);
            }
        }
    }

    /** Captured floor height at bearing slot + radius, clamped radially (never off-field). */
    private double floorAt(int bearing, double r) {
        // The radius is mapped onto sample steps and clamped to 0..RING_STEPS, so rings that roll
        // past the span stay at the outer height. The 0.1 floor on the span avoids dividing by
        // zero.
        double k = Math.max(0.0, Math.min(RING_STEPS, r / Math.max(0.1, span) * RING_STEPS));
        // When k is exactly RING_STEPS, both lo and hi are the last sample and f is 0, so the
        // array index stays in range.
        int lo = (int) k;
        int hi = Math.min(RING_STEPS, lo + 1);
        double f = k - lo;
        // Linear blend between the two sampled radii on this bearing.
        return floor[bearing][lo] * (1.0 - f) + floor[bearing][hi] * f;
    }

    private Vec3 onFloor(int bearing, double r) {
        double a = 0.3141592653589793 * bearing;
        return new Vec3(
                origin.x + Math.cos(a) * r,
                floorAt(bearing, r) + DECAL_LIFT,
                origin.z + Math.sin(a) * r);
    }

    private float ringLife(Slap s, float t) {
        return clamp01((t - s.born()) / RING_LIFE);
    }

    private float airLife(Slap s, float t) {
        return clamp01((t - s.born()) / AIR_LIFE);
    }

    @Override
    protected void onTick() {
        survey();

        // The start: she sways in place and kicks up a little dust.
        if (age == 1) {
            swaySelf(3, period);
            Vec3 f = casterGround();
            sound(f, SoundEvents.WOOL_HIT, 0.3F, 0.8F);
            for (int i = 0; i < 5; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = onFloor(
                        (int) (a / (2.0 * Math.PI) * RING_POINTS) % RING_POINTS,
                        girth(age) * (0.4 + rnd.nextDouble() * 0.5));
                puff(at, new Vec3(0.0, 0.015 + rnd.nextDouble() * 0.015, 0.0).add(jitter(0.01)),
                        16 + rnd.nextInt(8), (float) (reach(age) * 0.1), 0.006F,
                        0xFF8A8474, 0.14F, 0.0012F, 0.94F);
            }
        }

        for (int i = 0; i < 3; i++) if (age == flopTick[i]) flop(i);

        // From the first slap on, a faint dust puff every third tick around her.
        if (age > flopTick[0] && age < endTick && age % 3 == 0) {
            Vec3 at = onFloor(rnd.nextInt(RING_POINTS), girth(age) + rnd.nextDouble() * span * 0.35);
            puff(at, new Vec3(0.0, 0.012, 0.0).add(jitter(0.008)), 18 + rnd.nextInt(10),
                    (float) (reach(age) * 0.09), 0.005F, 0xFF8A8474, 0.10F, 0.001F, 0.95F);
        }

        // Settling: a soft step as she stands still.
        if (age == stillTick) {
            sound(center(), SoundEvents.SAND_STEP, 0.22F, 0.7F);
        }

        // The spark appears on her crown, and fizzles out RISE ticks later.
        if (age == jokeTick) {
            sparked = true;
            Vec3 h = crown(age);
            sound(h, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, 1.2F);
            for (int i = 0; i < 5; i++) {
                mote(h.add(jitter(girth(age) * 0.25)),
                        new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.02, 0.0).add(jitter(0.006)),
                        10 + rnd.nextInt(5), 0.035F * scale, 0xFFFFC53A, 0xFFFFF8DC,
                        -0.0005F, 0.96F);
            }
        }
        // Fires once, five ticks after the spark appears. RISE is 5, so this is the moment the
        // rise is complete.
        if (sparked && !died && age >= jokeTick + 5.0F) {
            died = true;
            Vec3 at = sparkAt(age);
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.55F);
            sound(at, SoundEvents.WOOL_PLACE, 0.2F, 0.8F);
            for (int i = 0; i < 4; i++) {
                mote(at.add(jitter(0.05 * scale)),
                        jitter(0.012).add(0F, -0.004, 0F), 8 + rnd.nextInt(4),
                        0.028F * scale, 0xFFFFC53A, 0xFF8A8474, 0.0008F, 0.93F);
            }
        }

        if (age == endTick) {
            sound(casterGround(), SoundEvents.SAND_STEP, 0.18F, 0.62F);
        }

        // A slap is dropped two ticks after its ring has finished. The air arcs are shorter than
        // the rings, so they have already ended by then.
        slaps.removeIf(s -> age - s.born() > RING_LIFE + 2.0F);
    }

    /**
     * One flop: the slap is recorded for the rings and air arcs, then sounds, a small
     * tremor nearby, thrown grit, dust clouds and a few pale puffs at the edge of her feet.
     */
    private void flop(int i) {
        float w = WEIGHT[i];
        slaps.add(new Slap(i, age));
        Vec3 f = casterGround();
        double r = reach(age);

        sound(f, SoundEvents.SLIME_SQUISH, 0.85F * w, 0.62F + i * 0.07F);
        sound(f, SoundEvents.GENERIC_SPLASH, 0.45F * w, 0.75F + i * 0.10F);
        sound(f, SoundEvents.WOOL_HIT, 0.55F * w, 0.55F + i * 0.06F);

        // The impact shakes the view nearby, scaled by the flop's weight.
        traumaNear(0.07F * w, 14.0);

        // Grit flies outward and upward from around her feet.
        int thrown = Math.round(16.0F * w);
        for (int k = 0; k < thrown; k++) {
            int b = rnd.nextInt(RING_POINTS);
            double a = 0.3141592653589793 * b;
            Vec3 at = onFloor(b, girth(age) * (0.7 + rnd.nextDouble() * 0.4));
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            mote(at, out.scale((0.05 + rnd.nextDouble() * 0.07) * w)
                            .add(0.0, (0.07 + rnd.nextDouble() * 0.07) * w, 0.0)
                            .add(jitter(0.015)),
                    18 + rnd.nextInt(10), (float) (r * 0.035) * scale, 0xFF8A8474, 0xFF4C4941,
                    0.016F, 0.93F);
        }

        // Dust clouds mushrooming around her feet.
        int clouds = Math.round(7.0F * w) + 1;
        for (int k = 0; k < clouds; k++) {
            int b = rnd.nextInt(RING_POINTS);
            double a = 0.3141592653589793 * b;
            Vec3 at = onFloor(b, girth(age) * (0.8 + rnd.nextDouble() * 0.6));
            puff(at, new Vec3(Math.cos(a) * 0.035 * w, 0.03 * w, Math.sin(a) * 0.035 * w)
                            .add(jitter(0.01)),
                    20 + rnd.nextInt(10), (float) (r * 0.16 * w), 0.016F,
                    0xFF8A8474, 0.26F * w, 0.0022F, 0.93F);
        }

        // A few pale puffs held a little above the floor at the edge of her footprint.
        for (int k = 0; k < 4; k++) {
            int b = rnd.nextInt(RING_POINTS);
            Vec3 at = onFloor(b, girth(age) * 1.1).add(0.0, r * 0.08, 0.0);
            puff(at, jitter(0.02).add(0.0, 0.01, 0.0), 9 + rnd.nextInt(5),
                    (float) (r * 0.12 * w), 0.02F, 0xFFEFF6FF, 0.16F * w, 0.0008F, 0.95F);
        }
    }

    /** The spark's station: starts just above her crown and eases upward over RISE ticks. */
    private Vec3 sparkAt(float t) {
        float k = ease((t - jokeTick) / RISE);
        // The spark starts girth × 0.35 above the crown and climbs another reach × 0.42 as the
        // rise eases from 0 to 1.
        return crown(t).add(0.0, girth(t) * 0.35 + reach(t) * 0.42 * k, 0.0);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // ── Floor rings, air arcs, and the spark ──
        drawRings(buffer, cam, camLeft, camUp, t);
        drawAir(buffer, cam, camLeft, camUp, t);
        drawSpark(buffer, cam, camLeft, camUp, t);
    }

    /** Sand, tumbling outward: a dust ring rolling across the floor per slap, with a
     *  thinner pale ring trailing it. */
    private void drawRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (slaps.isEmpty()) return;
        Vec3[] pts = new Vec3[RING_POINTS + 1];
        for (Slap s : slaps) {
            float k = ringLife(s, t);
            // Rings outside their lifetime are skipped. This also skips the first frame of a slap,
            // where k is 0.
            if (k <= 0.0F || k >= 1.0F) continue;
            float w = WEIGHT[s.index()];
            // Opacity falls off quadratically with age and with the flop's weight. At half life,
            // weight 1 and full fade, the alpha is 0.25 × 0.45, about 0.11.
            float a = (1.0F - k) * (1.0F - k) * 0.45F * w * fade;
            if (a <= 0.02F) continue;

            double r = girth(t) * 0.9 + span * 0.65 * ease(k) * w;
            for (int i = 0; i < RING_POINTS; i++) pts[i] = onFloor(i, r);
            // The loop is closed by repeating the first point, which is why the array holds
            // RING_POINTS + 1 entries.
            pts[RING_POINTS] = pts[0];
            float width = (float) (reach(t) * 0.09 * (1.0F - k * 0.5F)) * scale;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width, width,
                    0xFF8A8474, 0xFF4C4941, a, a * 0.6F);

            // The pale ring follows a beat behind, at half the width.
            float k2 = clamp01(k - 0.22F) / 0.78F;
            if (k2 <= 0.0F) continue;
            double r2 = girth(t) * 0.9 + span * 0.65 * ease(k2) * w;
            for (int i = 0; i < RING_POINTS; i++) pts[i] = onFloor(i, r2);
            pts[RING_POINTS] = pts[0];
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width * 0.5F, width * 0.5F,
                    0xFFEFF6FF, 0xFF8A8474, a * 0.5F, 0.0F);
        }
    }

    /** Arcs of air around her lower body after each slap: two opposite pairs that widen,
     *  rise a little and fade. */
    private void drawAir(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The air arcs are hidden while the effect is dying. The rings and spark keep drawing and
        // fade out instead.
        if (slaps.isEmpty() || dying) return;
        AABB box = drawn(t);
        for (Slap s : slaps) {
            float k = airLife(s, t);
            if (k <= 0.0F || k >= 1.0F) continue;
            float w = WEIGHT[s.index()];
            float a = (1.0F - k) * 0.40F * w * fade;
            if (a <= 0.02F) continue;
            double r = girth(t) * (1.05 + 0.9 * ease(k));
            double y = box.minY + box.getYsize() * (0.22 + 0.10 * k);
            float thick = (float) (reach(t) * 0.07 * (1.0F - k)) * scale;
            double open = 0.55 + 0.45 * k;
            for (int side = 0; side < 2; side++) {
                double mid = side == 0 ? 0.0 : Math.PI;
                FxGeometry.ringArcDir(buffer, cam, box.getCenter().x, y, box.getCenter().z,
                        UP, (float) r, thick, mid - open, mid + open, 0xFFEFF6FF, a, 10);
                FxGeometry.ringArcDir(buffer, cam, box.getCenter().x, y + reach(t) * 0.05,
                        box.getCenter().z, UP, (float) (r * 0.82), thick * 0.55F,
                        mid - open * 0.8, mid + open * 0.8, 0xFF8A8474, a * 0.7F, 10);
            }
        }
    }

    /** The little gold spark above her crown: its star burst tightens as it rises, it burns
     *  steady, then after it dies it shrinks and fades over FIZZLE ticks. */
    private void drawSpark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!sparked) return;
        float rise = clamp01((t - jokeTick) / RISE);
        // Once the spark has died, it shrinks to nothing over FIZZLE ticks, counted from the end
        // of the rise.
        float out = died ? clamp01(1.0F - (t - (jokeTick + RISE)) / FIZZLE) : 1.0F;
        float a = out * out * 0.85F * fade;
        if (a <= 0.02F) return;
        Vec3 at = sparkAt(t);
        float r = (float) (reach(t) * 0.055) * scale * out;
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6F,
                0xFFFFF8DC, 0xFFFFC53A, a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * (2.4F - 1.2F * rise), r * 0.5F, 4, 0xFFFFC53A, 0xFFFFF8DC,
                a * 0.45F, t * 0.1F);
        // The tether back down to her crown, growing as the spark rises.
        Vec3 from = crown(t).add(0.0, girth(t) * 0.35, 0.0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, at, r * 0.5F,
                0xFFFFC53A, a * 0.3F * rise);
    }
}
