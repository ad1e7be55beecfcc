package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sleep Talk: the user settles into a sleep haze, a pool of indigo spreads on the ground
 * around it, dream threads climb its body, and then it speaks a few pale rings out of its
 * mouth before everything slumps back.
 *
 * <p>52 ticks nominal; every phase is scaled to the move's duration.
 */
final class SleepTalkFx extends AbstractSelfFx {
    private static final int SLEEP_INDIGO = 0xFF1B1636;
    private static final int SLEEP_RIM = 0xFF5B3FA8;
    private static final int DREAM_PALE = 0xFFCFC0FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE_BLUE = 0xFFCFE6FF;

    private static final int NOMINAL = 52;
    /** End of the settle phase. */
    private static final int SETTLE_N = 12;
    /** Dream threads finish climbing. */
    private static final int REACH_N = 26;
    /** First word. */
    private static final int TALK_N = 28;
    /** Gap between words. */
    private static final int BREATH_N = 5;
    /** Everything sinks back. */
    private static final int SLUMP_N = 44;
    private static final int SLEEP_BEATS = 4;

    private static final int HOOPS = 3;
    private static final int HOOP_LIFE = 14;
    private static final double HOOP_RUN = 5.2;
    private static final int THREADS = 4;
    private static final int THREAD_SEGMENTS = 9;
    private static final int POOL_ARCS = 20;
    private static final double SHELL_SWELL = 1.1;
    private static final double BED_LIFT = 0.04;

    private static final class Hoop {
        Vec3 from;                       // launch point just in front of the jaw (absolute, fixed)
        Vec3 axis;                       // direction from body center to mouth at launch
        int born;
        float weight;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // phase timing, all scaled to the move's duration
    private final int settleEnd;
    private final int reachEnd;
    private final int talkAt;
    private final int breathGap;
    private final int slumpAt;

    /** 0..1, ramps up over the settle phase. */
    private float depth;

    private final List<Hoop> hoops = new ArrayList<>();
    /**
     * 21 samples for 20 arcs: index 20 sits at angle 2π, the same point as index 0, so arc 19 and
     * poolGround can always read i + 1 without wrapping.
     */
    private final double[] poolY = new double[21];
    /** 4 threads of dream; each one's longitude is jittered around the body. */
    private final double[] threadLon = new double[THREADS];
    private final double[] threadWander = new double[THREADS];
    private float spin, spinRate;
    private float band;        // 0..1 strength of the sleep band
    private float lip;         // 1 right after a word
    private int spoken;

    SleepTalkFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        settleEnd = Math.max(3, beat(SETTLE_N));
        reachEnd = Math.max(settleEnd + 3, beat(REACH_N));
        // Talking starts at least 4 ticks after settling and, where it fits, 6 ticks before the
        // end; on very short moves the max wins and the words may run past the duration.
        talkAt = Math.max(settleEnd + 4, Math.min(beat(TALK_N), duration - 6));
        breathGap = Math.max(2, beat(BREATH_N));
        // Leaves room for all three words (talkAt, +gap, +2·gap) before the slump starts, so the
        // slump never cuts the last word off.
        slumpAt = Math.max(talkAt + breathGap * 2 + 1, Math.min(beat(SLUMP_N), duration - 2));

        for (int i = 0; i < THREADS; i++) {
            threadLon[i] = Math.PI * 0.5 * i + (rnd.nextDouble() - 0.5) * 0.4;
            threadWander[i] = 0.5 + rnd.nextDouble() * 0.8;  // how much it twists as it climbs
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to this move's length, never below 1. Example: duration 26
        // turns SETTLE_N 12 into round(12·26/52) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        k = clamp01(k);
        return k * k * (3 - 2 * k);
    }

    private AABB drawn() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : body();
    }

    private double halfWidth() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private double drawnHeight() {
        return drawn().getYsize();
    }

    private Vec3 drawnFeet() {
        AABB b = drawn();
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    /**
     * A point on the body's dome: {@code lift} 0 = ground under the body, 1 = top of the
     * head; {@code lon} around the body. The dome is slightly wider than the real body so
     * the haze reads as air around it, not pressed against it.
     */
    private Vec3 shell(double lift, double lon) {
        AABB b = drawn();
        Vec3 c = b.getCenter();
        double rx = b.getXsize() * 0.5 * SHELL_SWELL;
        double rz = b.getZsize() * 0.5 * SHELL_SWELL;
        double k = lift * 2 - 1;
        // The floor of 0.12 keeps the dome from closing to a point at the feet and head, where k =
        // ±1 would give sqrt(0.2) anyway; the floor only matters if the 0.8 factor grows.
        double pinch = Math.sqrt(Math.max(0.12, 1 - k * k * 0.8));
        // Keeps the lowest dome point just above the box floor so haze is not drawn inside the
        // ground.
        double y = Math.max(b.minY + 0.04, b.minY + b.getYsize() * lift);
        return new Vec3(c.x + Math.cos(lon) * rx * pinch, y, c.z + Math.sin(lon) * rz * pinch);
    }

    /** Radius of the sleep pool on the ground. */
    private double poolRadius() {
        return halfWidth() * 1.7;
    }

    /**
     * Where thread {@code i} sits at {@code lift}: longitude wanders the further out it
     * goes, and the radius pulls IN as it climbs - dream arcing up the body, not rising
     * in a wall.
     */
    private Vec3 threadAt(int i, double lift, float t) {
        // (t - age) * spinRate extrapolates the spin between ticks with the partial tick t, so
        // rendering stays smooth while spin itself only advances in onTick.
        double lon = threadLon[i] + spin + (t - age) * spinRate
                + lift * threadWander[i] * Math.PI * 1.2
                + Math.sin(t * 0.09 + i * 1.7) * 0.22;
        // The radius shrinks from 1.85 half-widths at the root to about 1.0 at lift 1, drawing the
        // thread in toward the body.
        double r = poolRadius() * (1.0 - lift * 0.55) + halfWidth() * 0.15;
        Vec3 c = drawnFeet();
        // The root starts on the sampled pool ground and blends to the feet height over
        // the first quarter of the climb.
        double root = poolGround(lon);
        double stand = c.y + 0.04;
        // Full blend at a quarter of the climb: lift 0.125 sits halfway between pool ground and
        // feet height.
        double hand = Math.min(1, lift / 0.25);
        return new Vec3(c.x + Math.cos(lon) * r, root + (stand - root) * hand + lift * drawnHeight() * 1.02,
                c.z + Math.sin(lon) * r);
    }

    /** Y of the pool ground at {@code lon}, interpolated between the sampled points. */
    private double poolGround(double lon) {
        // Worked example: lon = -π/2 folds to 3π/2, giving turns 0.75, f = 15, so the height is
        // poolY[15] exactly.
        double turns = ((lon % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2) / (Math.PI * 2);
        double f = turns * POOL_ARCS;
        // lon is folded into [0, 2π) first so negative angles from the spin still land on a
        // sample; the min(19) keeps turns that round to exactly 1.0 from reading poolY[21], which
        // does not exist.
        int i = Math.min(19, (int) f);
        double k = f - i;
        return poolY[i] + (poolY[i + 1] - poolY[i]) * k;
    }

    /** How far up the body thread {@code i} has climbed; staggered per thread. */
    private float climb(int i, float t) {
        if (t < settleEnd) return 0;
        // Each thread starts 1.5 ticks after the previous one; the divisor is kept at least 1 so
        // settleEnd == reachEnd cannot divide by zero.
        float k = (t - settleEnd - i * 1.5f) / Math.max(1, reachEnd - settleEnd);
        return clamp01(k);
    }

    private float hoopAlpha(Hoop h, float t) {
        float k = (t - h.born) / (float) HOOP_LIFE;
        if (k < 0 || k >= 1) return 0;
        // Alpha ramps in over the first 1.5 ticks so a new ring does not pop in at full strength.
        float rise = Math.min(1, (t - h.born) / 1.5f);
        return h.weight * rise * (1 - k) * fade;
    }

    /** Rings start small at the jaw and widen as they travel out. */
    private float hoopRadius(Hoop h, float t) {
        float k = clamp01((t - h.born) / (float) HOOP_LIFE);
        return (float) (halfWidth() * (0.22 + 3.4 * k));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Slow sway over the length of the move.
            swaySelf(4, Math.max(4f, (duration - 1) / 4.25f));
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.55f);
            sound(center(), SoundEvents.BREEZE_INHALE, 0.4f, 0.6f);
        }

        depth = clamp01(age / (float) settleEnd);
        // Dream only turns once it reaches the surface; then spins down as it drifts off.
        spinRate = 0.018f + ease(clamp01((age - settleEnd) / (float) Math.max(1, reachEnd - settleEnd))) * 0.055f;
        // Halving each tick's rate only after the slump, not the accumulated spin, so the swirl
        // slows instead of jumping.
        if (age > slumpAt) spinRate *= 0.5f;
        spin += spinRate;

        // Resampled every tick because the body can move; both pool drawing and thread roots read
        // these heights.
        samplePool();

        if (age <= settleEnd) settleAct();
        if (age > settleEnd && age <= reachEnd) {
            // Band rises linearly to full over the reach phase; the divisor guard keeps it from
            // dividing by zero.
            band = Math.min(1, band + 1f / Math.max(1, reachEnd - settleEnd));
            if (age % 6 == 0) sound(center(), SoundEvents.BEACON_AMBIENT, 0.3f, 0.6f);
            // Pale dream motes drift up along the threads.
            for (int i = 0; i < 2; i++) {
                int th = rnd.nextInt(4);
                double lift = rnd.nextDouble() * climb(th, age);
                Vec3 at = threadAt(th, lift, age);
                mote(at.add(jitter(halfWidth() * 0.1)), new Vec3(0, 0.022 + rnd.nextDouble() * 0.018, 0).add(jitter(0.01)),
                        16 + rnd.nextInt(10), 0.045f * scale, DREAM_PALE, SLEEP_RIM, -0.0012f, 0.95f);
            }
        }
        // Words fall on talkAt, talkAt + gap and talkAt + 2·gap; the spoken counter caps them at
        // three even if the timing condition keeps matching.
        if (spoken < 3 && age >= talkAt && (age - talkAt) % breathGap == 0) {
            speak();
        }

        if (age > slumpAt) {
            // The slump: the band fades and haze sinks back onto the pool.
            band *= 0.88f;
            if (age == slumpAt + 1) {
                sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.5f);
                sound(feet(), SoundEvents.SOUL_ESCAPE.value(), 0.3f, 0.55f);
            }
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = poolRadius() * (0.4 + rnd.nextDouble() * 0.7);
                Vec3 on = groundAt(drawnFeet().x + Math.cos(a) * r, drawnFeet().z + Math.sin(a) * r);
                puff(on.add(0, 0.04 + drawnHeight() * 0.25, 0), new Vec3(0, -0.02, 0).add(jitter(0.008)),
                        24 + rnd.nextInt(12), (float) (halfWidth() * 0.32), 0.026f, SLEEP_INDIGO, 0.26f, -0.001f, 0.93f);
            }
        }

        // Hoops are dropped one tick after their life ends; hoopAlpha already returns 0 from k >=
        // 1, so nothing is lost.
        hoops.removeIf(h -> age - h.born > HOOP_LIFE);
        lip *= 0.7f;
    }

    private void settleAct() {
        // Haze above the head drifts down and inward as it settles.
        if (age % 4 == 0) sound(center(), SoundEvents.BREEZE_WHIRL, 0.28f, Math.max(0.5f, 0.7f - depth * 0.15f));
        Vec3 top = drawnFeet().add(0, drawnHeight() * 1.15, 0);
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = halfWidth() * (0.4 + rnd.nextDouble() * 1.5);
            Vec3 at = top.add(Math.cos(a) * r, rnd.nextDouble() * drawnHeight() * 0.25, Math.sin(a) * r);
            puff(at, new Vec3(-Math.cos(a) * 0.012, -0.03 - rnd.nextDouble() * 0.02, -Math.sin(a) * 0.012),
                    22 + rnd.nextInt(12), (float) (halfWidth() * 0.3), 0.022f, SLEEP_INDIGO,
                    0.22f + 0.16f * depth, -0.0014f, 0.94f);
        }
        // Rim-colored haze rises from the pool ground and drifts outward.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = poolRadius() * (0.3 + rnd.nextDouble() * 0.8);
            Vec3 on = groundAt(drawnFeet().x + Math.cos(a) * r, drawnFeet().z + Math.sin(a) * r);
            puff(on.add(0, 0.1, 0), new Vec3(Math.cos(a) * 0.012, 0.014, Math.sin(a) * 0.012),
                    20 + rnd.nextInt(10), (float) (halfWidth() * 0.26), 0.024f, SLEEP_RIM, 0.18f, 0.0014f, 0.92f);
        }
    }

    private void speak() {
        Vec3 jaw = mouth();
        Vec3 out = jaw.subtract(center());
        // If the mouth coincides with the center, normalizing would fail, so the facing direction
        // is used instead.
        out = out.lengthSqr() < 1e-6 ? dir : out.normalize();

        Hoop h = new Hoop();
        h.from = jaw.add(out.scale(halfWidth() * 0.25));
        h.axis = out;
        h.born = age;
        // Each later word is dimmer: weights 1.0, 0.82, 0.64.
        h.weight = 1f - spoken * 0.18f;
        hoops.add(h);
        spoken++;
        lip = 1f;

        // spoken has already been incremented, so the first word's pitch is 0.82, not 0.7.
        sound(jaw, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.45f, 0.7f + spoken * 0.12f);
        sound(jaw, SoundEvents.BREEZE_IDLE_AIR, 0.35f, 0.85f);
        sound(jaw, SoundEvents.AMETHYST_BLOCK_CHIME, 0.28f, 0.95f + spoken * 0.1f);
        traumaNear(0.04f, 18);

        // Motes out of the mouth: breath made visible.
        for (int i = 0; i < 9; i++) {
            Vec3 spray = out.scale(0.1 + rnd.nextDouble() * 0.09).add(jitter(0.035));
            mote(h.from.add(jitter(halfWidth() * 0.12)), spray, 10 + rnd.nextInt(6), 0.045f * scale,
                    WHITE, PALE_BLUE, 0f, 0.94f);
        }
    }

    private void samplePool() {
        Vec3 c = drawnFeet();
        double r = poolRadius();
        for (int i = 0; i <= POOL_ARCS; i++) {
            double a = Math.PI / 10 * i;
            poolY[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).y + BED_LIFT;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the overall fade is nearly gone.
        if (fade <= 0.03f) return;
        drawPool(buffer, cam, t);
        drawBand(buffer, cam, t);
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The sleep pool on the ground, wider than the body. A quarter-turn inner arc
     * swirls with the dream threads, so the sleep reads on the ground even from afar.
     */
    private void drawPool(VertexConsumer buffer, Vec3 cam, float t) {
        float a = depth * fade;
        if (a <= 0.02f) return;
        Vec3 c = drawnFeet();
        double r = poolRadius();
        double turn = spin + (t - age) * spinRate;
        for (int i = 0; i < POOL_ARCS; i++) {
            double a0 = Math.PI / 10 * i;
            double a1 = Math.PI / 10 * (i + 1);
            double y = (poolY[i] + poolY[i + 1]) * 0.5;
            // Each arc follows the sampled ground height.
            FxGeometry.ringArc(buffer, cam, c.x, y, c.z, (float) r, (float) (halfWidth() * 0.55),
                    a0, a1, SLEEP_INDIGO, 0.4f * a, 2);
            // Angle of this arc relative to the turning pool, folded into [0, 2π); only the
            // quarter turn ahead of it gets the inner rim arc.
            double rel = ((a0 - turn) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2);
            if (rel < Math.PI / 2) {
                FxGeometry.ringArc(buffer, cam, c.x, y + 0.01, c.z, (float) (r * 0.84),
                        (float) (halfWidth() * 0.22), a0, a1, SLEEP_RIM, 0.34f * a, 2);
            }
        }
    }

    /**
     * The sleep band around the body's middle: two thin horizontal rings, indigo and
     * rim-colored, with a slight pulse in radius.
     */
    private void drawBand(VertexConsumer buffer, Vec3 cam, float t) {
        float a = band * fade;
        if (a <= 0.02f) return;
        AABB b = drawn();
        Vec3 at = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.52, b.getCenter().z);
        float r = (float) (halfWidth() * (1.35 + 0.1 * Math.sin(t * 0.14)));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, (float) (halfWidth() * 0.26),
                SLEEP_INDIGO, 0.45f * a, 26);
        FxGeometry.ringDir(buffer, cam, at.x, at.y + 0.02, at.z, UP, r * 0.92f, (float) (halfWidth() * 0.1),
                SLEEP_RIM, 0.35f * a, 26);
    }

    /** The dream threads climbing the body plus the calm haze held close over the skin. */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < THREADS; i++) {
            float up = climb(i, t);
            if (up <= 0.02f) continue;
            float a = fade * 0.55f * Math.min(1f, band + depth * 0.4f);
            // Threads fade out linearly over 8 ticks after the slump begins; the haze takes 10 and
            // the fog 12, so layers vanish one after another.
            if (age > slumpAt) a *= Math.max(0f, 1f - (t - slumpAt) / 8f);
            if (a <= 0.02f) continue;
            // Tapered segments from root to tip, with a spark at the tip.
            Vec3 root = threadAt(i, 0, t);
            Vec3 prev = root;
            // Nine segments, matching THREAD_SEGMENTS; the tip spark is drawn at the last
            // segment's end.
            final int seg = THREAD_SEGMENTS;
            for (int s = 1; s <= seg; s++) {
                double lift = up * s / (double) seg;
                Vec3 next = threadAt(i, lift, t);
                float k = (float) (s / (double) seg);
                // Radius tapers toward the tip; the end radius uses k + 0.1 so each segment joins
                // slightly thinner than it began.
                FxGeometry.cylinder(buffer, cam, prev, next, (float) (halfWidth() * 0.075 * (1f - k * 0.6f)),
                        (float) (halfWidth() * 0.075 * (1f - (k + 0.1f) * 0.6f)), 6,
                        FxGeometry.lerpColor(SLEEP_RIM, DREAM_PALE, k),
                        FxGeometry.lerpColor(SLEEP_RIM, DREAM_PALE, Math.min(1, k + 0.12f)),
                        a * (0.4f + 0.5f * k), a * (0.4f + 0.5f * k));
                prev = next;
            }
            FxGeometry.spark(buffer, cam, camLeft, camUp, prev.x, prev.y, prev.z,
                    (float) (halfWidth() * 0.11), DREAM_PALE, SLEEP_RIM, a * 0.8f);
        }
        // The dream HAZE holding the upper body: a lazy cloud breathing with the sleep.
        float hazeAlpha = depth * (age > slumpAt ? Math.max(0f, 1f - (t - slumpAt) / 10f) : 1f) * fade;
        if (hazeAlpha > 0.03f) {
            for (int i = 0; i < 5; i++) {
                double lift = 0.15 + i * 0.17;
                Vec3 p = shell(lift, spin * 0.6 + i * 1.3);
                FxGeometry.puff(buffer, cam, camLeft, camUp, p.x, p.y, p.z,
                        (float) (halfWidth() * 0.4), SLEEP_INDIGO, SLEEP_RIM, 0.14f * hazeAlpha, 10);
            }
        }
    }

    /** The words out of the sleep: visible rings that drift and widen. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hoop h : hoops) {
            float a = hoopAlpha(h, t);
            if (a <= 0.02f) continue;
            float k = clamp01((t - h.born) / (float) HOOP_LIFE);
            float r = hoopRadius(h, t);
            // Rings travel 5.2 half-widths along the mouth axis over their life while widening
            // from 0.22 to 3.62 half-widths.
            Vec3 at = h.from.add(h.axis.scale(halfWidth() * HOOP_RUN * k));
            float thick = (float) (halfWidth() * 0.18 * (1f - k * 0.7f));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, h.axis, r, thick, WHITE, a * 0.7f, 26);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, h.axis, r * 1.14f, thick * 0.6f, PALE_BLUE, a * 0.4f, 26);
        }
        // The mouth: a short line across the jaw that shrinks as the word fades.
        if (lip > 0.05f) {
            Vec3 jaw = mouth();
            Vec3 out = jaw.subtract(center());
            out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
            Vec3 across = out.cross(UP);
            // When the mouth direction is vertical the cross product with UP vanishes, so a fixed
            // x axis stands in.
            across = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
            Vec3 at = jaw.add(out.scale(halfWidth() * 0.3));
            double half = halfWidth() * 0.34 * lip;
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(across.scale(half)),
                    at.add(across.scale(half)), (float) (halfWidth() * 0.13), WHITE, lip * 0.85f * fade);
        }
    }

    /** Dark fog lobes turning slowly over the sleep pool. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = depth * fade;
        if (age > slumpAt) a *= Math.max(0f, 1f - (t - slumpAt) / 12f);
        if (a <= 0.03f) return;
        Vec3 c = drawnFeet();
        int lobes = 5;
        double turn = spin + (t - age) * spinRate;
        for (int i = 0; i < lobes; i++) {
            double ang = turn * 0.4 + (Math.PI * 2 / lobes) * i;
            double r = poolRadius() * 0.72;
            FxGeometry.puff(fog, cam, camLeft, camUp, c.x + Math.cos(ang) * r,
                    poolGround(ang) + drawnHeight() * 0.12, c.z + Math.sin(ang) * r,
                    (float) (halfWidth() * 0.65), SLEEP_INDIGO, SLEEP_INDIGO, 0.18f * a, 10);
        }
    }
}
