package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Geomancy self-effect.
 *
 * <ul>
 *   <li>A hoop of gold threads tightens around the caster while motes are drawn inward.
 *   <li>Three rings of stone burst outward from the feet and leave rings of flowers
 *   (<b>7</b>, <b>10</b> and <b>13</b>) where they stop.
 *   <li>The stones orbiting the caster shatter one after another into tumbling shards.
 *   <li>The caster stands in a glow that brightens with each of four footfalls.
 * </ul>
 */
final class GeomancyFx extends AbstractSelfFx {

    private static final int GOLD       = 0xFFFFE2A0;
    private static final int PALE_GOLD  = 0xFFFFF6DC;
    private static final int MINT       = 0xFF9CF2C6;
    private static final int DEEP_MINT  = 0xFF34A87C;
    private static final int LEAF       = 0xFF5FC97E;
    private static final int PETAL      = 0xFFFFF2FA;
    private static final int STONE      = 0xFF9BA19C;
    private static final int STONE_DARK = 0xFF3E4341;
    private static final int WHITE      = 0xFFFFFFFF;
    /** Shard soil colour. */
    private static final int SOIL       = 0xFF4A4238;

    /** End of the press (18/69). */
    private static final float TIGHTEN_END_F = 0.26086956f;
    /** Ring eruptions as fractions of the duration. */
    private static final float RING_ONE_F   = 0.26086956f;
    private static final float RING_TWO_F   = 0.36956522f;
    private static final float RING_THREE_F = 0.47826087f;
    /** Where the shatter cascade begins (39/69). */
    private static final float SHATTER_F = 0.5652174f;
    /** Where the stand-and-step begins (54/69). */
    private static final float STAND_F = 0.7826087f;

    // --- pacing ---------------------------------------------------------------------------
    /** How long a ring takes to run to the outer edge. */
    private static final float RING_TRAVEL = 7.0f;
    /** Flowers bloom over this many ticks after their ring has passed. */
    private static final float BLOOM_TICKS = 6.0f;
    /** Curtain panels - the ring's wall is built from this many slabs. */
    private static final int CURTAIN_PANELS = 24;
    private static final int[] FLOWERS_PER_RING = { 7, 10, 13 };

    // --- rings ----------------------------------------------------------------------------
    /** How far OUT the outermost ring travels, as a multiple of the size. Rings 1-2 stop earlier. */
    private static final float RING_REACH = 3.7f;
    /** Hard cap on the outer ring so big sizes don't throw a wall across a field. */
    private static final float RING_CAP = 6.0f;
    /** Fraction of the outer ring's reach that each ring covers. */
    private static final float[] RING_SHARE = { 0.46f, 0.73f, 1.00f };

    // --- gold threads -------------------------------------------------------------------
    private static final int   THREADS     = 18;
    private static final int   THREAD_SEGS = 8;
    /** Full turns the threads corkscrew through while they climb. */
    private static final float THREAD_TURNS = 1.35f;

    private static final int STONES = 7;

    // --- shards ---------------------------------------------------------------------------
    private static final int FRAGMENTS = 5;

    // --- footfalls ----------------------------------------------------------------------
    private static final int   STAT_STEPS = 4;

    private static final double TAU = 6.283185307179586;

    /** A stone orbiting the caster until it shatters. */
    private static final class Stone {
        double angle;
        double orbit;
        double rise;
        double yaw;
        double spin;
        float hx;
        float hy;
        float hz;
        long seed;
        int shatterTick;
        boolean broken;
    }

    /** A shard thrown off a shattered stone. */
    private static final class Fragment {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        int age;
        int life;
    }

    // --- per-effect state ---------------------------------------------------------------
    private final int tightenEnd;
    private final int[] ringTick = new int[3];
    private final int shatterStart;
    private final int standStart;
    private final int stepGap;

    private final List<Stone> stones = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    private final double[] flowerSpin = new double[3];
    /** Starting angle of each thread around the figure. */
    private final double[] threadAngle = new double[THREADS];
    /** Per-thread lag behind the press, so they don't arrive as one braid. */
    private final double[] threadLag = new double[THREADS];

    private float choke;   // how closed the press is, 0..1
    private float glow;    // standing glow, 0..1
    private int steps;

    /** Continuous turning - the press TWISTS, it doesn't just move along one axis. */
    private double spin;

    GeomancyFx(Entity user, Vec3 feet, float size, int durationTicks) {
        super(user, feet, size, durationTicks);
        tightenEnd   = beat(TIGHTEN_END_F);
        ringTick[0]  = beat(RING_ONE_F);
        ringTick[1]  = beat(RING_TWO_F);
        ringTick[2]  = beat(RING_THREE_F);
        shatterStart = beat(SHATTER_F);
        standStart   = beat(STAND_F);
        // Footfalls are spaced a sixth of the remaining time apart.
        stepGap = Math.max(1, Math.round((duration - standStart) / 6.0f));

        for (int i = 0; i < 3; i++) {
            flowerSpin[i] = rnd.nextDouble() * TAU;
        }
        for (int i = 0; i < THREADS; i++) {
            threadAngle[i] = TAU * i / THREADS + (rnd.nextDouble() - 0.5) * 0.1;
            threadLag[i]   = rnd.nextDouble() * 0.45;
        }

        // The seven stones stack up the figure, each a little higher than the last.
        for (int i = 0; i < STONES; i++) {
            Stone s = new Stone();
            s.angle = TAU * i / STONES + (rnd.nextDouble() - 0.5) * 0.2;
            s.orbit = 0.95 + rnd.nextDouble() * 0.35;
            s.rise  = 0.32 + i * 0.105;
            s.yaw   = rnd.nextDouble() * TAU;
            s.spin  = (rnd.nextDouble() - 0.5) * 0.06;
            s.hx = 0.130f + rnd.nextFloat() * 0.09f;
            s.hy = 0.100f + rnd.nextFloat() * 0.08f;
            s.hz = 0.120f + rnd.nextFloat() * 0.09f;
            s.seed = rnd.nextLong();
            // Rhythm: ONE stone breaks every tick through the cracking, so each one lands.
            s.shatterTick = shatterStart + i;
            stones.add(s);
        }
    }

    private int beat(float fraction) {
        // Rounds a fraction of the duration to a tick and never returns less than 1. With 69
        // ticks, 0.26086956 gives 18, and tighten() can divide by the result without hitting zero.
        return Math.max(1, Math.round(duration * fraction));
    }

    /** Radius of the sworn circle. */
    private float hoopRadius() {
        return (float) Math.max(1.6, size() * 1.9);
    }

    /** The press, shaped. Smoothstep so the circle closes and HOLDS. */
    private float tighten(float t) {
        // The press is clamped at 1 once t passes tightenEnd, so the smoothstep holds at full
        // close. With tightenEnd 18 and t 9, f is 0.5 and the result is 0.5.
        float f = Math.min(1.0f, t / tightenEnd);
        return f * f * (3.0f - 2.0f * f);
    }

    // --- the threads drawn shut -----------------------------------------------------------

    /**
     * A point along a thread's course from the HOOP (s=0) to the FIGURE (s=1), corkscrewing
     * and climbing as it goes.
     */
    private Vec3 threadPoint(int i, float s, float t) {
        Vec3 f = feet();
        double hoop = hoopRadius();
        double hug  = Math.max(0.42, size() * 0.44);
        double radius = hoop + (hug - hoop) * s;
        double angle  = threadAngle[i] + s * THREAD_TURNS * TAU + spin;

        double climb = height() * 1.4 * s;
        double breathe = Math.sin(t * 0.18 + threadLag[i] * TAU) * 0.05 * s;

        return new Vec3(
                f.x + Math.cos(angle) * (radius + breathe),
                f.y + 0.02 + climb,
                f.z + Math.sin(angle) * (radius + breathe));
    }

    /** How much of this thread's course still shows - they vanish as the press tightens. */
    private float threadReveal(int i, float t) {
        // Threads lag the press slightly, so they unspool at different rates.
        float eaten = tighten(t) * (1.0f + (float) threadLag[i] * 0.6f);
        return Math.max(0.0f, 1.0f - eaten);
    }

    // --- the ground answers ---------------------------------------------------------------

    /** How far the three rings have run, averaged, 0..1. */
    private float spent(float t) {
        // Each ring contributes once it has travelled its full distance.
        float s = 0.0f;
        for (int i = 0; i < 3; i++) {
            // Each ring's share runs 0..1 over RING_TRAVEL ticks from its own eruption and goes
            // through the same smoothstep. Rings that have not erupted yet clamp to 0.
            float f = Math.min(1.0f, Math.max(0.0f, (t - ringTick[i]) / (RING_TRAVEL)));
            s += f * f * (3.0f - 2.0f * f);
        }
        // The sum of three shares is divided by 3, so the value only reaches 1 once the last ring
        // has arrived. The tower and the fog column fade with this value.
        return Math.min(1.0f, s / 3.0f);
    }

    /** Progress of one ring from its eruption to its arrival, 0..1. */
    private float ringProgress(int i, float t) {
        // -1 marks a ring that has not erupted, so callers can skip it with a p < 0 check. It is
        // not a position along the ring's course.
        if (t < ringTick[i]) return -1.0f;   // not erupted yet
        return Math.min(1.0f, (t - ringTick[i]) / RING_TRAVEL);
    }

    private float ringRadius(int i, float p) {
        // The OUTERMOST ring travels a capped multiple of the size; the other rings stop at a
        // fixed FRACTION of it, so the three stay in proportion at any size.
        float outer = (float) Math.min(RING_CAP, Math.max(1.4, size()) * RING_REACH);
        float reach = outer * RING_SHARE[i];
        // ease-out: they leap and SETTLE, they don't march at constant speed
        float ease = 1.0f - (1.0f - p) * (1.0f - p);
        // The floor keeps the ring from starting at zero radius. At p = 0 the curtain begins 0.3
        // out from the feet rather than collapsing to a point.
        return Math.max(0.3f, reach * ease);
    }

    /** Flower bloom on its ring, 0..1. The flowers open once their ring has finished travelling. */
    private float bloom(int i, float t) {
        // Blooming starts only after the ring's full RING_TRAVEL has passed. For the first ring at
        // tick 18, flowers start opening after tick 25 and are fully open at tick 31.
        float since = t - ringTick[i] - RING_TRAVEL;
        if (since <= 0) return 0.0f;
        return Math.min(1.0f, since / BLOOM_TICKS);
    }

    /** A stone's live position while it is still whole. */
    private Vec3 stoneAt(Stone s, float t) {
        Vec3 f = feet();
        float draw = tighten(t);
        // The stones draw in as the press tightens.
        double radius = Math.max(0.75, size() * 1.05) * (1.0f - 0.42f * draw);

        // Scaling the shared spin by each stone's orbit value makes every stone turn at a slightly
        // different rate, so the ring of stones drifts apart as it turns.
        double angle = s.angle + spin * s.orbit;
        return new Vec3(
                f.x + Math.cos(angle) * radius,
                f.y + height() * s.rise + Math.sin(t * 0.09 + s.angle) * 0.05,
                f.z + Math.sin(angle) * radius);
    }

    /** A five-petal flower with a small disc at its heart. */
    private static void flower(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, double rot, int petal, int core,
            float alpha) {
        for (int p = 0; p < 5; p++) {
            double a = rot + TAU * p / 5.0;
            Vec3 base = at.add(Math.cos(a) * r * 0.16, 0.015, Math.sin(a) * r * 0.16);
            Vec3 tip = at.add(Math.cos(a) * r, r * 0.3, Math.sin(a) * r);
            FxGeometry.shard(buffer, cam, base, tip, r * 0.24f, core, petal, alpha);
        }
        FxGeometry.disc(buffer, cam, at.add(0, r * 0.22, 0), new Vec3(0, 1, 0), r * 0.34f, 8, PALE_GOLD, core,
                alpha, alpha * 0.35f);
    }

    /** A hollow wall around {@code at}, built from flat panels. */
    private static void curtain(VertexConsumer buffer, Vec3 cam, Vec3 at, float radius, float height, int bottom,
            int top, float alpha) {
        Vec3 prev = MoveFxDraw.onFlatRing(at, radius, 0.0);
        // The loop runs from 1 through CURTAIN_PANELS, and the last point lands at TAU, back where
        // the first one started. This closes the wall with no gap.
        for (int i = 1; i <= CURTAIN_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(at, radius, TAU * i / CURTAIN_PANELS);
            FxGeometry.wall(buffer, cam, prev, next, height, bottom, top, alpha, 0.0f);
            prev = next;
        }
    }

    // --- simulation -----------------------------------------------------------------------

    @Override
    protected void onTick() {
        // The whole formation TURNS, faster as it tightens.
        spin += 0.05 + tighten(age) * 0.07;

        if (age == 1) {
            channelSelf(tightenEnd);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.0f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.55f);
        }

        // --- the press. Loose motes are herded in as it tightens. ---------------------------
        if (age < tightenEnd) {
            gatherSelf(1.0f);
            choke = tighten(age);

            // A bell every other tick, climbing in pitch as it closes.
            if (age % 2 == 0) {
                float f = age / (float) tightenEnd;
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 0.8f + f * 0.9f);
            }

            // motes flow inward toward the squeeze
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * TAU;
                double r = Math.max(0.9, size() * 1.5) * (1.0 - choke * 0.5);
                Vec3 out = MoveFxDraw.onFlatRing(center(), (float) r, a);
                mote(out.add(0, (rnd.nextDouble() - 0.4) * height() * 0.6, 0),
                        out.subtract(center()).normalize().scale(-0.11),
                        9, 0.050f, MINT, PALE_GOLD, 0.0f, 0.96f);
            }
            return;
        }

        // --- ring eruptions: each ring gets its own sounds and shake, the first the heaviest -
        for (int i = 0; i < 3; i++) {
            // An exact equality means each ring fires its sounds, shake and rubble on exactly one
            // tick.
            if (age == ringTick[i]) {
                if (i == 0) {
                    thrustSelf(0.0f);
                    sound(feet(), SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.3f);
                    sound(feet(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.9f, 1.5f);
                    sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.6f);
                    traumaNear(0.5f, 24.0);
                } else if (i == 1) {
                    sound(feet(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 1.2f);
                    sound(feet(), SoundEvents.BONE_MEAL_USE, 0.7f, 1.0f);
                    traumaNear(0.32f, 22.0);
                } else {
                    sound(feet(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 0.9f);
                    sound(feet(), SoundEvents.MOSS_BREAK, 0.6f, 1.4f);
                    sound(feet(), SoundEvents.BONE_MEAL_USE, 0.8f, 0.8f);
                    traumaNear(0.22f, 20.0);
                }
                // Rubble bursts outward from around the feet.
                for (int k = 0; k < 18; k++) {
                    double a = rnd.nextDouble() * TAU;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(feet().add(out.scale(0.4)).add(0, 0.15, 0),
                            out.scale(0.16 + rnd.nextDouble() * 0.16).add(0, 0.05 + rnd.nextDouble() * 0.08, 0),
                            18 + rnd.nextInt(12), 0.060f, rnd.nextBoolean() ? PALE_GOLD : MINT, GOLD, 0.004f, 0.96f);
                }
            }
        }

        // --- a pollination buzz while each ring's flowers open -------------------------------
        for (int i = 0; i < 3; i++) {
            float b = bloom(i, age);
            // The buzz plays only while the flowers are partly open, on even ticks. It stops once
            // the bloom reaches 1.
            if (b > 0 && b < 1 && age % 2 == 0) {
                sound(feet(), SoundEvents.BEE_POLLINATE, 0.24f, 1.2f + i * 0.2f + rnd.nextFloat() * 0.3f);
            }
        }

        // --- the stones break in turn -------------------------------------------------------
        if (age >= shatterStart) {
            braceSelf(0.4f);
            for (Stone s : stones) {
                // The broken flag keeps a stone from shattering twice. Each stone's shatterTick is
                // one tick after the previous stone's, so they break in order.
                if (s.broken || age < s.shatterTick) continue;
                s.broken = true;
                // The position is taken before the broken flag hides the stone, so the shards
                // burst from where the stone was last drawn.
                Vec3 at = stoneAt(s, age);
                sound(at, SoundEvents.DEEPSLATE_BREAK, 0.55f, 0.75f + rnd.nextFloat() * 0.4f);
                sound(at, SoundEvents.STONE_FALL, 0.30f, 1.2f);

                // Shards that tumble and fall away.
                for (int k = 0; k < FRAGMENTS; k++) {
                    Fragment g = new Fragment();
                    g.pos = at.add(jitter(0.08));
                    g.prev = g.pos;
                    g.vel = jitter(1.0).normalize().scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.02, 0);
                    g.size = s.hx * (0.30f + rnd.nextFloat() * 0.25f);
                    g.seed = rnd.nextLong();
                    g.yaw  = rnd.nextDouble() * TAU;
                    g.spin = (rnd.nextDouble() - 0.5) * 0.45;
                    // Shards never outlive the effect.
                    g.life = Math.min(22 + rnd.nextInt(12), Math.max(4, duration - age));
                    fragments.add(g);
                }
                // a little shower of dust
                for (int k = 0; k < 7; k++) {
                    mote(at, jitter(1.0).normalize().scale(0.04 + rnd.nextDouble() * 0.05),
                            16 + rnd.nextInt(10), 0.045f, STONE, PALE_GOLD, 0.008f, 0.96f);
                }
            }
        }

        // --- the stand, stepping through its footfalls ---------------------------------------
        if (age >= standStart) {
            if (age == standStart) {
                swaySelf(STAT_STEPS, 6.0f);
                sound(center(), SoundEvents.BEACON_ACTIVATE, 0.65f, 1.15f);
            }

            // Each footfall is a HIGHER note and the glow flares to its next rung.
            for (int i = 0; i < STAT_STEPS; i++) {
                // Checking steps == i lets each footfall fire once and only in order. Each
                // footfall raises the glow by a quarter, to 0.5, 0.75, 1.0 and then 1.25.
                if (age == standStart + i * stepGap && steps == i) {
                    steps = i + 1;
                    glow = 0.25f + 0.25f * (i + 1);
                    sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.0f + i * 0.22f);
                    sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45f, 1.1f + i * 0.2f);
                    // each footfall sends up a puff of gold
                    for (int k = 0; k < 10; k++) {
                        mote(center().add(jitter(size() * 0.5)),
                                jitter(0.5).normalize().scale(0.05).add(0, 0.06, 0),
                                18 + rnd.nextInt(10), 0.055f, PALE_GOLD, GOLD, -0.003f, 0.96f);
                    }
                }
            }

            // a steady drift of motes while standing
            if (age % 4 == 0) {
                mote(center().add(jitter(size() * 0.55)),
                        new Vec3(0, 0.04, 0).add(jitter(0.012)), 16, 0.050f, MINT, PALE_GOLD, -0.0025f, 0.97f);
            }
        }

        // --- shards fall and tumble ----------------------------------------------------------
        for (Iterator<Fragment> it = fragments.iterator(); it.hasNext(); ) {
            Fragment g = it.next();
            // The previous position is saved before moving the shard, so renderDark can blend
            // between the two positions within a tick.
            g.prev = g.pos;
            // Gravity is applied first and then 1.5% drag, so shards speed up as they fall but
            // stay within a limit.
            g.vel = g.vel.add(0, -0.014, 0).scale(0.985);
            g.pos = g.pos.add(g.vel);
            g.yaw += g.spin;
            // The iterator's remove is used here so a shard can be dropped while the list is being
            // walked.
            if (++g.age >= g.life) it.remove();
        }
    }

    // --- rendering ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = feet();
        float hoop = hoopRadius();
        float draw = tighten(t);
        float spent = spent(t);
        float left = 1.0f - spent;

        // --- the hoop, fading as the press closes -------------------------------------------
        float hoopAlpha = 0.30f * (1.0f - draw * 0.75f);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.03, f.z, hoop, 0.20f, GOLD, hoopAlpha * fade, 40);

        // --- the drawn threads, each a ribbon -----------------------------------------------
        for (int i = 0; i < THREADS; i++) {
            float reveal = threadReveal(i, t);
            if (reveal <= 0.02f) continue;   // thread fully taken up

            // The visible course is the END `reveal` of the thread - it slides down the line
            // as the line is drawn in, like a knot being taken up.
            float foot = 1.0f - reveal;
            Vec3[] pts = new Vec3[THREAD_SEGS + 1];
            for (int k = 0; k <= THREAD_SEGS; k++) {
                pts[k] = threadPoint(i, foot + (1.0f - foot) * k / THREAD_SEGS, t);
            }
            // double-struck line - deep mint body with a pale gold glow, mint core with a white filament
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.130f, 0.015f, DEEP_MINT, PALE_GOLD, 0.30f * fade, 0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.050f, 0.006f, MINT, WHITE, 0.55f * fade, 0);
        }

        // --- the tower around the figure, shrinking as the rings spend it --------------------
        if (left > 0.02f) {
            float wide = (float) Math.max(0.55, size() * 0.72);
            // squeezed thin by the press
            float r = wide * (1.0f - 0.55f * draw);
            float alpha = (0.16f + 0.42f * draw) * left * fade;
            Vec3 top = f.add(0, height() * (1.55 - 0.35 * draw) * (1.0f - 0.55f * spent), 0);
            FxGeometry.cylinder(buffer, cam, f.add(0, 0.04, 0), top, r * 1.2f, r * 0.7f, 14, DEEP_MINT, PALE_GOLD, alpha * 0.55f, alpha * 0.18f);
            FxGeometry.cylinder(buffer, cam, f.add(0, 0.04, 0), top, r * 0.62f, r * 0.3f, 12, MINT, WHITE, alpha, alpha * 0.3f);
            // a glowing disc at the foot of the tower
            FxGeometry.disc(buffer, cam, f.add(0, 0.05, 0), new Vec3(0, 1, 0), r * 1.3f, 18, PALE_GOLD, GOLD, 0.34f * left * fade, 0.0f);
        }

        // --- stones: a tether to each, and a glow around it ----------------------------------
        for (Stone s : stones) {
            if (s.broken) continue;
            Vec3 at = stoneAt(s, t);

            // The tether runs from a pit on the ground; its foot slides in toward the feet as
            // the press closes, and it fades partway.
            Vec3 pit = MoveFxDraw.onFlatRing(f, hoopRadius() * 0.62f, s.angle).add(0, 0.03, 0);
            float holderFade = 1.0f - draw * 0.4f;
            FxGeometry.cylinder(buffer, cam, pit.add(f.add(0,0.05,0).subtract(pit).scale(draw)), at, 0.030f, 0.012f, 5, GOLD, PALE_GOLD, 0.22f * holderFade * fade, 0.08f * fade);

            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), s.hx * 1.8f, -1.5707964f, 1.5707964f, 2, 8, DEEP_MINT, MINT, 0.12f * fade, 0.20f * fade);
        }

        // --- three rings, each a hollow wall running outward -------------------------------
        for (int i = 0; i < 3; i++) {
            float p = ringProgress(i, t);
            // A ring is drawn only while it is travelling. Once it arrives, the flowers and the
            // leaf ring take its place.
            if (p < 0 || p >= 1) continue;   // not erupted yet, or already arrived
            float radius = ringRadius(i, p);
            // Walls start tall and sink as the ring runs out.
            float wall = (float) Math.max(0.5, height() * 0.55) * (1.0f - p * 0.7f);
            float alpha = (1.0f - p) * (1.0f - p) * fade;

            curtain(buffer, cam, f.add(0, 0.05, 0), radius, wall, PALE_GOLD, MINT, 0.55f * alpha);
            curtain(buffer, cam, f.add(0, 0.05, 0), radius * 0.94f, wall * 0.6f, WHITE, PALE_GOLD, 0.35f * alpha);
            // the crest - the bright line the eye tracks
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, radius, 0.30f, WHITE, 0.55f * alpha, 40);
        }

        // --- the flowers left by the rings, opening after each ring stops --------------------
        for (int i = 0; i < 3; i++) {
            float b = bloom(i, t);
            if (b <= 0.01f) continue;
            // Passing p = 1 gives the ring's resting radius, so the flowers sit exactly where the
            // wall stopped.
            float radius = ringRadius(i, 1.0f);   // set where the ring STOPPED
            float petalSize = (float) Math.max(0.16, size() * 0.20) * b;
            int count = FLOWERS_PER_RING[i];
            for (int k = 0; k < count; k++) {
                double a = flowerSpin[i] + TAU * k / count;
                Vec3 at = MoveFxDraw.onFlatRing(f, radius, a).add(0, 0.04, 0);
                flower(buffer, cam, at, petalSize, a * 1.7 + i, PETAL, LEAF, (0.35f + 0.35f * b) * fade);
            }
            // a faint green ring where the ring stopped
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.035, f.z, radius, 0.16f, LEAF, 0.20f * b * fade, 36);
        }

        // --- the standing glow around the figure, brightening with each footfall -------------
        if (glow > 0.02f) {
            float breathe = 0.92f + 0.08f * (float) Math.sin(t * 0.25);
            float r = (float) Math.max(0.5, size() * 0.62) * breathe;
            FxGeometry.sphereBand(buffer, cam, center(), new Vec3(0, 1, 0), r, -1.5707964f, 1.5707964f, 4, 12, GOLD, PALE_GOLD,
                    0.26f * glow * fade, 0.38f * glow * fade);
            FxGeometry.sphereBand(buffer, cam, center(), new Vec3(0, 1, 0), r * 1.35f, -1.5707964f, 1.5707964f, 3, 10, DEEP_MINT, MINT,
                    0.10f * glow * fade, 0.16f * glow * fade);
            // a bright ring at the feet
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) Math.max(0.6, size() * 0.85), 0.22f, PALE_GOLD, 0.34f * glow * fade, 28);
        }
    }

    /**
     * The fog pass: the column and cap around the figure while the rings are unspent, the
     * whole stones as boulders, and the falling shards.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float spent = spent(t);
        float shed = 1.0f - spent;

        if (shed > 0.02f) {
            Vec3 f = feet();
            float draw = tighten(t);
            float wide = (float) Math.max(0.55, size() * 0.72);
            float r = wide * (1.0f - 0.55f * draw);
            Vec3 top = f.add(0, height() * 1.2 * (1.0f - 0.55f * spent), 0);

            float colFade = shed * fade;
            FxGeometry.cylinder(fog, cam, f.add(0, 0.04, 0), top, r * 1.05f, r * 0.60f, 14, PALE_GOLD, GOLD,
                    (0.30f + 0.55f * draw) * colFade, (0.20f + 0.45f * draw) * colFade);

            // a hemisphere capping the column
            float ring = (float) Math.max(r * 0.62f, size() * 0.62 * 1.04);
            float bind = shed;
            FxGeometry.sphereBand(fog, cam, top, new Vec3(0, 1, 0), ring, 0.0f, 1.5707964f, 3, 12, GOLD, PALE_GOLD,
                    (0.26f + 0.45f * draw) * bind * fade, (0.16f + 0.30f * draw) * bind * fade);

        }

        // the whole stones
        for (Stone s : stones) {
            if (s.broken) continue;
            Vec3 at = stoneAt(s, t);
            FxGeometry.boulder(fog, cam, at, s.hx, s.hy, s.hz, 0.36f, s.seed, s.yaw + s.spin * t,
                    STONE, STONE_DARK, 0.85f * fade);
        }

        if (fragments.isEmpty()) return;

        // shards, interpolated within the current tick
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Iterator<Fragment> it = fragments.iterator(); it.hasNext(); ) {
            Fragment g = it.next();
            Vec3 at = g.prev.lerp(g.pos, pt);
            float left = 1.0f - g.age / (float) g.life;

            FxGeometry.boulder(fog, cam, at, g.size, g.size * 0.80f, g.size * 0.90f, 0.42f, g.seed,
                    g.yaw + g.spin * pt, STONE, SOIL, 0.80f * left * fade);
        }
    }
}
