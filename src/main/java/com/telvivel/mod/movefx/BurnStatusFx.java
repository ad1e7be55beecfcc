/*
 * Plays a short burn effect on an entity: three seats spaced around the body glow with embers,
 * grow flame tongues that later die down, blacken with scorch plates, and give off soot. The
 * constructor fixes each seat's angle, height fraction, span and flicker phase once. seat() and
 * seatNormal() call measureSeats(), which casts one ray per seat against the body shape at most
 * once per tick and caches the surface radius and normal in shared arrays. onTick schedules
 * sounds, particles and the single strike at SEAR_TICK by the integer age. The render methods turn
 * a float age into per-seat 0..1 envelopes that scale size and alpha.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Burn — sears the body at three scorch seats. Embers land at each seat, flame LICKS up
 * out of it then gutter, a dark SCORCH plate sears into the surface, and smoke wisps off.
 *
 * <p>A lick is {@link FxGeometry#flameTongueDir flameTongueDir} leaning along the seat
 * normal blended with the world up, so it flickers out over the skin.
 */
final class BurnStatusFx extends AbstractSelfFx {
    /**
     * Colour constants passed to the particle and geometry helpers.
     */
    private static final int EMBER_WHITE = 0xFFFFF4DC;
    private static final int FLAME_ORANGE = 0xFFFF8A1E;
    private static final int FLAME_DEEP = 0xFFC03505;
    private static final int SCORCH_BLACK = 0xFF120B07;
    private static final int SOOT = 0xFF2C231C;

    /**
     * Timeline in ticks: embers start at 1, licks start at 4 and each later seat starts 2 ticks
     * after the one before, the strike lands at 12, flames die down from 16, and the scorch fades
     * from 23 until it is gone at 28.
     */
    private static final int SEATS = 3;
    private static final int EMBER_TICK = 1;
    private static final float EMBER_RISE = 3f;
    private static final int LICK_START = 4;
    private static final int SEAT_STAGGER = 2;
    private static final float LICK_RISE = 4f;
    private static final int SEAR_TICK = 12;
    private static final int GUTTER_START = 16;
    private static final float LICK_FALL = 5f;
    private static final int SCORCH_RISE = 4;
    private static final int SCORCH_FADE = 23;
    private static final int TOTAL = 28;
    private static final double SEAT_SINK = 0.94;
    private static final double SEAT_MIN = 0.45;
    private static final double SEAT_MAX = 1.8;

    /**
     * Parallel per-seat arrays, each indexed by seat number 0..SEATS-1.
     */
    private final double[] seatAngle = new double[SEATS];
    private final double[] seatHeight = new double[SEATS];
    private final double[] seatSpan = new double[SEATS];
    private final float[] seatFlick = new float[SEATS];
    /**
     * A zero radius or a null normal means no hit has been recorded yet, so seat() and
     * seatNormal() use their fallbacks; once a hit is recorded, a later miss keeps the old value.
     */
    private final double[] seatHideR = new double[SEATS];
    private final Vec3[] seatHideN = new Vec3[SEATS];
    /**
     * Scratch buffer that s.extent fills with the hit normal; it is copied into a new Vec3 because
     * it is reused for every seat.
     */
    private final double[] castNormal = new double[3];
    /**
     * Starts at MIN_VALUE so the first measureSeats() call always casts.
     */
    private int measuredTick = Integer.MIN_VALUE;

    BurnStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        double base = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < SEATS; i++) {
            // The seats are spaced a third of a turn apart from a random base angle, and each is
            // jittered by up to ±0.25 radians so they never line up exactly.
            seatAngle[i] = base + i * (Math.PI * 2.0 / SEATS) + (rnd.nextDouble() - 0.5) * 0.5;
            // Height fractions of the box: seat 0 sits near 0.42, seat 1 near 0.58 and seat 2 near
            // 0.74, each with up to 0.06 added.
            seatHeight[i] = 0.42 + i * 0.16 + rnd.nextDouble() * 0.06;
            seatSpan[i] = 0.82 + rnd.nextDouble() * 0.36;
            seatFlick[i] = rnd.nextFloat() * 6.28f;
        }
    }

    private double bodyR() {
        // Half the smaller horizontal box side, at least 0.3; a box 1.4 wide gives 0.7, and a box
        // 0.6 wide gives 0.3.
        return Math.max(0.3, Math.min(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    private double reach() {
        // For a 0.6×1.8 box, 1.8×0.16 = 0.288 is below bodyR, so reach is 0.3.
        return Math.max(bodyR(), targetBox.getYsize() * 0.16);
    }

    private double seatY(int s) {
        return targetBox.minY + targetBox.getYsize() * seatHeight[s];
    }
    /** Seat position on the traced body surface, pulled slightly inward; falls back to the
     *  bounding-box radius when no surface was measured. */
    private Vec3 seat(int s) {
        measureSeats();
        // With a measured hit of 0.5 the seat sits at 0.47 from the centre, just under the
        // surface, so the flames start from the skin.
        double r = (seatHideR[s] > 0 ? seatHideR[s] : bodyR()) * SEAT_SINK;
        double a = seatAngle[s];
        return new Vec3(targetCenter.x + Math.cos(a) * r, seatY(s), targetCenter.z + Math.sin(a) * r);
    }

    private void measureSeats() {
        // Caches the rays per integer age, so several seat() calls in the same tick or frame cast
        // only once.
        if (measuredTick == age) return;
        measuredTick = age;
        BodyVolume.Shape s = bodyShape();
        if (s == null) return;
        double lo = bodyR() * SEAT_MIN, hi = bodyR() * SEAT_MAX;
        for (int i = 0; i < SEATS; i++) {
            double a = seatAngle[i];
            double hit = s.extent(targetCenter.x, seatY(i), targetCenter.z,
                    Math.cos(a), 0, Math.sin(a), castNormal);
            // A non-positive extent counts as a miss and leaves that seat's earlier values in
            // place.
            if (hit <= 0) continue;
            // The hit is clamped to 0.45–1.8×bodyR; with bodyR 0.3 that is 0.135–0.54.
            seatHideR[i] = Math.max(lo, Math.min(hi, hit));
            seatHideN[i] = new Vec3(castNormal[0], castNormal[1], castNormal[2]);
        }
    }

    /** The seat's measured surface NORMAL (lick lean), or an estimate from the seat's angle and height. */
    private Vec3 seatNormal(int s) {
        measureSeats();
        Vec3 n = seatHideN[s];
        if (n != null) return n;
        double a = seatAngle[s];
        // The fallback tilts more upward on higher seats: a height fraction of 0.42 gives a y of
        // about 0.19 before normalizing, and 0.74 gives about 0.54.
        return new Vec3(Math.cos(a) * 0.88, (seatHeight[s] - 0.45) * 1.1 + 0.22, Math.sin(a) * 0.88)
                .normalize();
    }
    /**
     * The licks start at ticks 4, 6 and 8 for seats 0, 1 and 2.
     */
    private int lickStart(int s) { return LICK_START + s * SEAT_STAGGER; }

    private float emberGlow(int s, float age) {
        // For seat 1 the glow ramps from age 2 to age 5.
        float in = clamp01((age - (EMBER_TICK + s)) / EMBER_RISE);
        // For seat s the fade starts at 16+s and reaches zero LICK_FALL ticks later, so seat 0 is
        // out by age 21.
        float out = age < GUTTER_START + s ? 1f : clamp01(1f - (age - (GUTTER_START + s)) / LICK_FALL);
        return in * out;
    }
    private float lickHeight(int s, float age) {
        // For seat 0 the lick grows over ages 4–8, holds at full height until 16, then shrinks to
        // nothing by 21.
        float in = clamp01((age - lickStart(s)) / LICK_RISE);
        float out = age < GUTTER_START + s ? 1f : clamp01(1f - (age - (GUTTER_START + s)) / LICK_FALL);
        return in * out;
    }
    private float scorchK(int s, float age) {
        float in = clamp01((age - (EMBER_TICK + s)) / SCORCH_RISE);
        // The plate draws at 55% strength until the strike, then jumps to full.
        float bite = age < SEAR_TICK ? 0.55f : 1f;
        // All seats fade together over the last five ticks; at age 25.5 the factor is 1 - 2.5/5 =
        // 0.5.
        float out = age < SCORCH_FADE ? 1f : clamp01(1f - (age - SCORCH_FADE) / (float) (TOTAL - SCORCH_FADE));
        return in * bite * out;
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    @Override
    protected void onTick() {
        if (age == EMBER_TICK) {
            sound(center(), SoundEvents.BLAZE_SHOOT, 0.42f, 1.45f);
            sound(center(), SoundEvents.LAVA_POP, 0.45f, 1.35f);
        }
        for (int s = 0; s < SEATS; s++) {
            if (age == lickStart(s)) {
                Vec3 seat = seat(s);
                sound(seat, SoundEvents.LAVA_POP, 0.34f, 1.05f + s * 0.18f);
                // Initial ember spray sheds along the seat's outward normal.
                Vec3 nrm = seatNormal(s);
                for (int k = 0; k < 3; k++) {
                    mote(seat.add(jitter(bodyR() * 0.1)),
                            nrm.scale(0.035 + rnd.nextDouble() * 0.03).add(jitter(0.015)),
                            8 + rnd.nextInt(5), (float) (bodyR() * 0.055),
                            EMBER_WHITE, FLAME_ORANGE, -0.0018f, 0.93f);
                }
            }
        }
        if (age == SEAR_TICK) {
            strikeTarget(0.55f, 0f, React.SCORCH);
            traumaNear(0.12f, 12.0);
            sound(center(), SoundEvents.LAVA_POP, 0.7f, 0.72f);
            // A knot of soot at each seat where the skin blackens.
            for (int s = 0; s < SEATS; s++) {
                Vec3 seat = seat(s);
                Vec3 nrm = seatNormal(s);
                puff(seat.add(nrm.scale(bodyR() * 0.35)), nrm.scale(0.025).add(0, 0.022, 0),
                        16 + rnd.nextInt(6), (float) (bodyR() * 0.3), 0.024f, SOOT, 0.3f);
            }
        }
        // Lingering crackle — every fourth tick a pop at a random seat.
        if (age > EMBER_TICK + 3 && age < GUTTER_START + SEATS) {
            if (age % 4 == 0) sound(seat(rnd.nextInt(SEATS)), SoundEvents.LAVA_POP,
                    0.24f, 1.5f + rnd.nextFloat() * 0.4f);
        }
        // Flame particles along every lit lick — embers shed off the tip.
        if (age > LICK_START && age < 24) {
            for (int s = 0; s < SEATS; s++) {
                float lh = lickHeight(s, age);
                // Skips licks below a quarter height and also drops about 40% of the rest at
                // random, which thins out the particles.
                if (lh < 0.25f || rnd.nextFloat() > 0.6f) continue;
                Vec3 seat = seat(s);
                Vec3 nrm = seatNormal(s);
                Vec3 tip = seat.add(nrm.scale(reach() * 1.05 * seatSpan[s] * lh));
                mote(tip.add(jitter(bodyR() * 0.06)),
                        new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                        10 + rnd.nextInt(6), (float) (bodyR() * 0.045),
                        FLAME_ORANGE, EMBER_WHITE, -0.0022f, 0.94f);
            }
        }
        // Scorch rises as smoke off the seam after the bite.
        if (age >= GUTTER_START && age < TOTAL && age % 2 == 0) {
            // Cycles through the seats on even ages: age 16 picks seat 2, 18 picks 0, 20 picks 1,
            // and so on until 26.
            int s = (age / 2) % SEATS;
            Vec3 nrm = seatNormal(s);
            puff(seat(s).add(nrm.scale(bodyR() * 0.5)), nrm.scale(0.012).add(0, 0.028, 0),
                    14 + rnd.nextInt(6), (float) (bodyR() * 0.2), 0.02f, SOOT, 0.22f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer flat, Vec3 cam, Vector3f b, Vector3f u, float age) {
        // Skips all drawing once the inherited fade is almost zero.
        if (fade <= 0.03f) return;
        double r = bodyR();
        double reach = reach();
        for (int s = 0; s < SEATS; s++) {
            Vec3 seat = seat(s);
            Vec3 nrm = seatNormal(s);
            float glow = emberGlow(s, age);
            float height = lickHeight(s, age);
            if (glow > 0.02f) {
                // Ember bead — a white-hot seed at the seat.
                float e = (float) (r * 0.16 * (0.6f + glow * 0.5f));
                Vec3 tan = tangent(nrm);
                Vec3 up = nrm.scale(e * 0.3);
                // The two shards run in opposite directions along the tangent and both lift along
                // the normal, forming a small crossed bead.
                FxGeometry.shard(flat, cam, seat.subtract(tan.scale(e * 0.16)),
                        seat.add(tan.scale(e * 0.5)).add(up), e * 0.4f, EMBER_WHITE, FLAME_ORANGE,
                        0.95f * glow * fade);
                FxGeometry.shard(flat, cam, seat.add(tan.scale(e * 0.16)),
                        seat.subtract(tan.scale(e * 0.5)).add(up), e * 0.4f, EMBER_WHITE, FLAME_ORANGE,
                        0.95f * glow * fade);
                FxGeometry.disc(flat, cam, seat.add(nrm.scale(e * 0.12)), nrm, e * 2.1f, 10,
                        EMBER_WHITE, FLAME_DEEP, 0.5f * glow * fade, 0f);
                FxGeometry.starBurst(flat, cam, b, u, seat.x, seat.y, seat.z,
                        Math.min(0.28f, e * 1.4f), e * 0.35f, 4, EMBER_WHITE, EMBER_WHITE,
                        0.22f * glow * fade, age * 0.11f + s);
            }
            if (height > 0.02f) {
                // Flame lick — tongue leaning over the surface: deep base, white core.
                float len = (float) (reach * 1.05 * seatSpan[s] * height);
                float side = (float) (reach * 0.62 * seatSpan[s] * height);
                float lw = (float) (r * 0.19 * (0.7f + height * 0.4f));
                // Adding 0.45 of up before normalizing makes side-facing licks curl upward instead
                // of pointing straight out.
                Vec3 lean = nrm.add(0, 0.45, 0).normalize();
                FxGeometry.flameTongueDir(flat, cam, b, u, seat.x, seat.y, seat.z, lean,
                        len, lw, FLAME_ORANGE, FLAME_DEEP, 0.85f * fade, seatFlick[s] + age * 0.42f);
                FxGeometry.flameTongueDir(flat, cam, b, u, seat.x, seat.y, seat.z, lean,
                        len * 0.45f, lw * 0.55f, EMBER_WHITE, FLAME_ORANGE, 0.95f * fade,
                        seatFlick[s] + age * 0.42f);
                // A second, slimmer lick beside it flickering on its own phase.
                Vec3 off = seat.add(tangent(nrm).scale(r * 0.24));
                Vec3 lean2 = nrm.add(tangent(nrm).scale(0.5)).add(0, 0.35, 0).normalize();
                FxGeometry.flameTongueDir(flat, cam, b, u, off.x, off.y, off.z, lean2,
                        side, (float) (r * 0.12 * (0.7f + height * 0.4f)),
                        FLAME_ORANGE, FLAME_DEEP, 0.62f * fade, seatFlick[s] * 1.7f + age * 0.55f);
            }
        }
    }

    /** A unit vector tangent to {@code n} (for side-by-side licks). */
    private static Vec3 tangent(Vec3 n) {
        // Crosses with the world up unless the normal is nearly vertical, in which case it uses
        // the x axis so the cross product does not collapse.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 t = n.cross(ref);
        // Falls back to the x axis if the cross product is still nearly zero, so the result is
        // always a unit vector.
        return t.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : t.normalize();
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f b, Vector3f u, float age) {
        if (fade <= 0.03f) return;
        double r = bodyR();
        for (int s = 0; s < SEATS; s++) {
            float k2 = scorchK(s, age);
            if (k2 <= 0.02f) continue;
            Vec3 seat = seat(s);
            Vec3 nrm = seatNormal(s);
            // Scorch plate — a little hemisphere of soot sunk into the surface at the seat.
            float sr = (float) (r * 0.4 * (0.55f + k2 * 0.55f));
            // The band is centred sr×0.55 behind the seat, so only a cap sticks out of the
            // surface.
            FxGeometry.sphereBand(fog, cam, seat.subtract(nrm.scale(sr * 0.55)), nrm,
                    sr, 0.3f, 1.57f, 2, 10, SOOT, SCORCH_BLACK, 0.45f * k2 * fade, 0.8f * k2 * fade);
            FxGeometry.disc(fog, cam, seat.add(nrm.scale(sr * 0.06)), nrm,
                    sr * 1.25f, 12, SCORCH_BLACK, SOOT, 0.55f * k2 * fade, 0f);
        }
    }
}
