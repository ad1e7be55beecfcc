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
 * Geomancy gather effect, played in three beats.
 *
 * First mint threads rise out of a hoop on the ground. Then the threads wind
 * inward and upward around the user while stones lift one by one out of their
 * sockets in the ground, each with a puff of soil, and orbit the user. Last a
 * column of light closes around the user.
 */
final class GeomancyGatherFx extends AbstractSelfFx {

    private static final int GOLD = 0xFFFFE2A0;
    private static final int PALE_GOLD = 0xFFFFF6DC;
    private static final int MINT = 0xFF9CF2C6;
    private static final int DEEP_MINT = 0xFF34A87C;
    private static final int STONE = 0xFF9BA19C;
    private static final int STONE_DARK = 0xFF3E4341;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SOIL = 0xFF4A4238;
    private static final int HOLE = 0xFF14120F;

    /** Fraction of the cast spent purely drawing the threads from the ground. */
    private static final float PLANT_END_F = 0.35f;
    /** Fraction of the cast by which the threads have wound in and the stones have lifted. */
    private static final float WIND_END_F = 0.75f;

    private static final int THREADS = 18;
    private static final int THREAD_SEGS = 8;
    private static final float THREAD_TURNS = 1.35f;
    private static final int STONES = 7;
    private static final float STONE_LIFT = 9f;

    private static final double TAU = Math.PI * 2.0;

    private final int plantEnd;
    private final int windEnd;

    /** Every observable measurement of one freed boulder. */
    private static final class Stone {
        double socketAngle;  // angle the hole sits at in the ring
        double station;      // angle it orbits at once free
        double orbit;        // multiplies the shared spin
        double rise;
        double yaw, spin;
        float hx, hy, hz;
        long seed;
        int liftTick;
        boolean announced;
    }
    private final List<Stone> stones = new ArrayList<>();
    private final double[] threadAngle = new double[THREADS];
    private final double[] threadLag = new double[THREADS];

    private float column;
    private double spin;

    GeomancyGatherFx(Entity user, Vec3 feet, float size, int duration) {
        super(user, feet, size, duration);
        plantEnd = beat(PLANT_END_F);
        windEnd = beat(WIND_END_F);
        for (int i = 0; i < THREADS; i++) {
            threadAngle[i] = TAU * i / THREADS + (rnd.nextDouble() - 0.5) * 0.1;
            threadLag[i] = rnd.nextDouble() * 0.45;
        }
        // Spaces the lifts so the last stone (lift tick plantEnd + 1 + 6 * gap) still has
        // STONE_LIFT ticks to rise before windEnd. For example, duration 100 gives plantEnd 35,
        // windEnd 75, gap (75 - 35 - 9) / 7 = 4, lift ticks 36, 40 … 60, and the last lift
        // finishes at 69. The floor of 1 keeps the stones staggered on very short casts.
        int gap = Math.max(1, (windEnd - plantEnd - 9) / STONES);
        for (int i = 0; i < STONES; i++) {
            Stone s = new Stone();
            s.socketAngle = TAU * i / STONES + (rnd.nextDouble() - 0.5) * 0.2;
            // The station starts at the socket angle, so a stone rises outward along its own
            // radius before the shared spin carries it round.
            s.station = s.socketAngle;
            s.orbit = 0.95 + rnd.nextDouble() * 0.35;
            // Heights step from 0.32 to 0.95 of the body height across the seven stones, so no two
            // orbit at the same level.
            s.rise = 0.32 + i * 0.105;
            s.yaw = rnd.nextDouble() * TAU;
            s.spin = (rnd.nextDouble() - 0.5) * 0.06;
            s.hx = 0.13f + rnd.nextFloat() * 0.09f;
            s.hy = 0.10f + rnd.nextFloat() * 0.08f;
            s.hz = 0.12f + rnd.nextFloat() * 0.09f;
            s.seed = rnd.nextLong();
            s.liftTick = plantEnd + 1 + i * gap;
            stones.add(s);
        }
    }

    /**
     * Never below 1, because plantEnd and windEnd are used as divisors and as tick thresholds. For
     * example, duration 100 with f = 0.35 gives 35.
     */
    private int beat(float f) { return Math.max(1, Math.round(duration * f)); }

    private float hoopRadius() { return (float) Math.max(1.6, size() * 1.9); }

    /**
     * Smoothstep of progress through beat 2: it is 0 up to plantEnd and reaches 1 at windEnd. The
     * max(1) guards against plantEnd == windEnd.
     */
    private float wind(float t) {
        if (t <= plantEnd) return 0f;
        float f = Math.min(1f, (t - plantEnd) / Math.max(1, windEnd - plantEnd));
        return f * f * (3f - 2f * f);
    }

    /** Where a woven thread's sample sits: rising from its root, drawing inward, spiralling. */
    private Vec3 threadPoint(int i, float s, float t) {
        Vec3 f = feet();
        float w = wind(t);
        double hoop = hoopRadius();
        double hug = Math.max(0.42, size() * 0.44);
        // Scaling by w * s keeps every root (s = 0) on the hoop while the tip is drawn toward the
        // hug radius as the threads wind.
        double radius = hoop + (hug - hoop) * (w * s);
        // The twist grows along the thread and with wind, so threads lie straight in beat 1. Only
        // 35% of the shared spin applies before winding starts.
        double angle = threadAngle[i] + w * (s * THREAD_TURNS * TAU) + spin * (0.35 + 0.65 * w);
        double climb = height() * (0.55 + 0.85 * w) * s;
        double breathe = Math.sin(t * 0.18 + threadLag[i] * TAU) * 0.05 * s;
        return new Vec3(f.x + Math.cos(angle) * (radius + breathe),
                f.y + 0.02 + climb,
                f.z + Math.sin(angle) * (radius + breathe));
    }

    /** How grown a thread is: delayed by its own lag, clamped to [0, 1]. */
    private float threadReveal(int i, float t) {
        // A lag of up to 0.45 delays the start by up to 1.8 ticks. Growth then takes 0.8 *
        // plantEnd ticks, so every thread is fully grown before beat 1 ends. For example, with
        // plantEnd 35 and lag 0.45, the thread is full by tick 30.8.
        float grow = Math.min(1f, (t - 1f - (float) threadLag[i] * 4f) / (plantEnd * 0.8f));
        return Math.max(0f, grow);
    }

    /** The stone's hole in the ground, on an inner ring of the hoop. */
    private Vec3 socket(Stone s) {
        return MoveFxDraw.onFlatRing(feet(), hoopRadius() * 0.62f, s.socketAngle)
                .add(0, 0.03, 0);
    }

    /** Where a freed stone sits at an instant, rising out of its hole first, then orbiting the user. */
    private Vec3 stoneAt(Stone s, float t) {
        // Same clamp as stoneLift; change both together or the drawn position and the fade will
        // disagree.
        float lift = Math.min(1f, Math.max(0f, (t - s.liftTick) / STONE_LIFT));
        float ease = lift * lift * (3f - 2f * lift);
        Vec3 from = socket(s);
        double angle = s.station + spin * s.orbit * ease;
        double radius = hoopRadius() * 0.62 + (Math.max(0.75, size() * 1.05) - hoopRadius() * 0.62) * ease;
        Vec3 f = feet();
        Vec3 station = new Vec3(f.x + Math.cos(angle) * radius,
                f.y + height() * s.rise + Math.sin(t * 0.09 + s.socketAngle) * 0.06,
                f.z + Math.sin(angle) * radius);
        // Interpolates from the hole to the orbit station, so at ease 0 the stone sits exactly in
        // its socket.
        return from.add(station.subtract(from).scale(ease));
    }

    private float stoneLift(Stone s, float t) {
        return Math.min(1f, Math.max(0f, (t - s.liftTick) / STONE_LIFT));
    }

    @Override
    protected void onTick() {
        // Spin accumulates every tick and speeds up with winding. Everything that reads spin
        // (threads, glyph, stone orbits) depends on this running before any beat returns.
        spin += age <= windEnd ? 0.028 + wind(age) * 0.026 : 0.04;

        if (age == 1) {
            channelSelf(duration);
            stompSelf(0f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.9f, 0.55f);
            sound(feet(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.75f, 0.55f);
            sound(feet(), SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.7f);
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * TAU;
                puff(MoveFxDraw.onFlatRing(feet(), hoopRadius() * 0.9f, a).add(0, 0.05, 0),
                        new Vec3(Math.cos(a) * 0.02, 0.03, Math.sin(a) * 0.02),
                        22 + rnd.nextInt(10), 0.26f, 0.03f, SOIL, 0.24f);
            }
        }

        // Each beat returns, so exactly one of the three branches runs per tick.
        if (age <= plantEnd) {                               // beat 1 — the threads knit in
            gatherSelf(0.7f);
            if (age % 3 == 0) {
                float f = (float) age / plantEnd;
                sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 0.7f + f * 0.5f);
            }
            for (int i = 0; i < 3; i++) {                    // freshly woven threads gleam upward
                double a = rnd.nextDouble() * TAU;
                Vec3 at = MoveFxDraw.onFlatRing(feet(), hoopRadius() * (0.94f + rnd.nextFloat() * 0.12f), a);
                mote(at.add(0, 0.05, 0),
                        new Vec3(0, 0.055 + rnd.nextDouble() * 0.05, 0),
                        20 + rnd.nextInt(10), 0.05f, MINT, DEEP_MINT, -0.0035f, 0.975f);
            }
            if (age % 4 == 0) {                              // soil dust on the hoop
                puff(MoveFxDraw.onFlatRing(feet(), hoopRadius(), rnd.nextDouble() * TAU)
                        .add(0, 0.04, 0), new Vec3(0, 0.02, 0), 24, 0.2f, 0.02f, SOIL, 0.18f);
            }
            return;
        }

        if (age <= windEnd) {                                // beat 2 — the stone gives up its sockets
            gatherSelf(0.95f);
            if (age == plantEnd + 1) {
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.0f);
            }
            for (Stone s : stones) {
                // The flag makes each stone's crack, dust and sparks fire once, on the first
                // beat-2 tick at or after its lift tick.
                if (!s.announced && age >= s.liftTick) {
                    s.announced = true;
                    Vec3 hole = socket(s);
                    sound(hole, SoundEvents.STONE_BREAK, 0.5f, 0.8f + rnd.nextFloat() * 0.25f);
                    sound(hole, SoundEvents.TUFF_BREAK, 0.35f, 1.1f + rnd.nextFloat() * 0.3f);
                    for (int k = 0; k < 6; k++) {
                        puff(hole.add(jitter(0.16)), new Vec3(0, 0.035, 0).add(jitter(0.02)),
                                24 + rnd.nextInt(10), 0.22f, 0.03f, SOIL, 0.28f);
                    }
                    for (int k = 0; k < 5; k++) {
                        mote(hole, jitter(0.5).normalize().scale(0.05).add(0, 0.07, 0),
                                14 + rnd.nextInt(8), 0.045f, GOLD, PALE_GOLD, 0.006f, 0.96f);
                    }
                }
            }
            for (int i = 0; i < 3; i++) {                    // gold pulses travelling up the threads
                int thread = rnd.nextInt(THREADS);
                float s = 0.25f + rnd.nextFloat() * 0.7f;
                mote(threadPoint(thread, s, age),
                        new Vec3(0, 0.05, 0).add(jitter(0.015)),
                        12 + rnd.nextInt(6), 0.045f, PALE_GOLD, MINT, -0.003f, 0.97f);
            }
            if (age % 5 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.2f, 1.2f + rnd.nextFloat() * 0.3f);
            }
            return;
        }

        gatherSelf(0.5f);                                    // beat 3 — hold
        // Ramps by 0.14 per tick, reaching full within 8 ticks of beat 3. It only grows, so the
        // column never recedes.
        column = Math.min(1f, column + 0.14f);
        if (age == windEnd + 1) {
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 1.6f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.9f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            traumaNear(0.08f, 16);
        }
        if (age % 5 == 0) {
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.22f, 1.35f + rnd.nextFloat() * 0.3f);
        }
        for (int i = 0; i < 2; i++) {                        // motes drifting up around the body
            mote(center().add(jitter(size() * 0.5)),
                    new Vec3(0, 0.035, 0).add(jitter(0.01)),
                    14 + rnd.nextInt(8), 0.05f, PALE_GOLD, GOLD, -0.0025f, 0.97f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        Vec3 f = feet();
        float hoop = hoopRadius();
        // The hoop fades in over beat 1; the floor of 1 avoids dividing by zero.
        float open = Math.min(1f, t / Math.max(1, plantEnd));

        // the binding hoop — a gold band, a pale gold glyph inside it and a small mint ring at the centre
        FxGeometry.ring(b, c, f.x, f.y + 0.03, f.z, hoop, 0.22f * open, GOLD, 0.42f * open * fade, 40);
        FxGeometry.glyph(b, c, f.x, f.y + 0.035, f.z, hoop * 0.62f, 6, 0.17f, spin * 0.35,
                PALE_GOLD, 0.30f * open * fade, true);
        FxGeometry.ring(b, c, f.x, f.y + 0.04, f.z, hoop * 0.24f, 0.10f, MINT, 0.26f * open * fade, 20);

        // the woven threads, each a wide mint-to-gold ribbon with a thin mint-to-white core,
        // tipped with a pale shard
        for (int i = 0; i < THREADS; i++) {
            float reveal = threadReveal(i, t);
            // Threads that have barely started growing are skipped, which avoids drawing
            // near-zero-length ribbons.
            if (reveal <= 0.02f) continue;
            Vec3[] pts = new Vec3[THREAD_SEGS + 1];
            for (int k = 0; k <= THREAD_SEGS; k++) pts[k] = threadPoint(i, reveal * k / THREAD_SEGS, t);
            FxGeometry.ribbon(b, c, l, u, pts, 0.13f, 0.015f, DEEP_MINT, PALE_GOLD, 0.30f * fade, 0f);
            FxGeometry.ribbon(b, c, l, u, pts, 0.05f, 0.006f, MINT, WHITE, 0.55f * fade, 0f);
            // The shard extends 0.14 along the last segment's direction. This needs THREAD_SEGS of
            // at least 1.
            Vec3 tip = pts[THREAD_SEGS], below = pts[THREAD_SEGS - 1];
            FxGeometry.shard(b, c, below, tip.add(tip.subtract(below).normalize().scale(0.14)),
                    0.035f, MINT, WHITE, 0.55f * fade);
        }

        // each stone: a gold tether from its hole, a mint glow around the stone,
        // and a gold ring marking the hole it left
        for (Stone s : stones) {
            float lift = stoneLift(s, t);
            // Stones that have not begun lifting draw nothing, so their tether, glow and hole ring
            // appear only once the stone leaves the ground.
            if (lift <= 0.01f) continue;
            Vec3 at = stoneAt(s, t);
            Vec3 hole = socket(s);
            FxGeometry.cylinder(b, c, hole, at, 0.035f, 0.012f, 5, GOLD, PALE_GOLD,
                    0.28f * lift * fade, 0.10f * lift * fade);
            // The band runs from -π/2 to π/2, giving a full sphere of glow around the stone.
            FxGeometry.sphereBand(b, c, at, new Vec3(0, 1, 0), s.hx * 1.9f, -1.5707964f, 1.5707964f, 2, 8,
                    DEEP_MINT, MINT, 0.14f * lift * fade, 0.22f * lift * fade);
            FxGeometry.ring(b, c, hole.x, hole.y + 0.01, hole.z, s.hx * 2.2f, 0.07f, GOLD,
                    0.30f * lift * fade, 14);
        }

        // beat 3 — the column: rising walls of mint and gold, its base seated in the ground
        if (column > 0.02f) {
            // The radius swells from 65% to 100% of its base as the column fills.
            float r = (float) Math.max(0.55, size() * 0.72) * (0.65f + 0.35f * column);
            Vec3 top = f.add(0, height() * 1.55, 0);
            FxGeometry.cylinder(b, c, f.add(0, 0.05, 0), top, r * 1.25f, r * 0.72f, 14,
                    DEEP_MINT, PALE_GOLD, 0.16f * column * fade, 0.04f * column * fade);
            FxGeometry.cylinder(b, c, f.add(0, 0.05, 0), top, r * 0.62f, r * 0.30f, 12,
                    MINT, WHITE, 0.24f * column * fade, 0.06f * column * fade);
            FxGeometry.disc(b, c, f.add(0, 0.06, 0), new Vec3(0, 1, 0), r * 1.3f, 18,
                    PALE_GOLD, GOLD, 0.30f * column * fade, 0f);
            float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.22);
            FxGeometry.ring(b, c, f.x, f.y + 0.05, f.z, r * 1.6f * pulse, 0.18f, PALE_GOLD,
                    0.34f * column * fade, 28);
        }
    }

    @Override
    protected void renderDark(VertexConsumer d, Vec3 c, Vector3f l, Vector3f u, float t) {
        for (Stone s : stones) {
            float lift = stoneLift(s, t);
            // The dark hole and the boulder appear with the lift, matching the gating in
            // renderCore.
            if (lift <= 0.01f) continue;

            Vec3 hole = socket(s);
            FxGeometry.disc(d, c, hole, new Vec3(0, 1, 0), s.hx * 1.5f, 10, HOLE, SOIL,
                    0.55f * lift * fade, 0f);
            Vec3 at = stoneAt(s, t);
            FxGeometry.boulder(d, c, at, s.hx, s.hy, s.hz, 0.36f, s.seed, s.yaw + s.spin * t,
                    STONE, STONE_DARK, 0.85f * lift * fade);
        }
    }
}
