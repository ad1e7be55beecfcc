package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magma Storm: magma geysers well up around the target, a ring of
 * molten-edged stone panels rises and closes in, the whole rim sears the
 * target in a burst of flame, and the panels then cool to dark cracked rock.
 *
 *   0..16   WELL: the caster gathers while magma geysers sprout around the
 *           open ring, ringed by a glowing lip.
 *   16..32  RISE: the panels rise out of the lifted floor and the ring
 *           tightens.
 *   32..42  SEAR: the target is struck, flame tongues lick inward from
 *           every crest and the ring closes fully.
 *   42..58  COLLAPSE: the panels lose their heat and cracks open over the
 *           cooling faces.
 */
final class MagmaStormFx extends AbstractMoveFx {
    private static final int CRUST = 0xFF141110;
    private static final int ROCK = 0xFF2C2320;
    private static final int RUST = 0xFF8E3208;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int MOLTEN = 0xFFFFA82E;
    private static final int WHITE_HOT = 0xFFFFF2C6;
    private static final int SMOKE = 0xFF211B17;

    private static final int NOMINAL_TICKS = 58;
    private static final int WELL_END_N = 16;
    private static final int RISE_END_N = 32;
    private static final int SEAR_END_N = 42;
    private static final int PANELS = 14;
    private static final int PANEL_SIDES = 5;
    private static final double WALL_THICK = 0.38;
    private static final double LIFT_MAX = 0.32;
    private static final double PANEL_TALL_MIN = 0.8;
    private static final double PANEL_TALL_MAX = 1.15;
    private static final double HEAD_ROOM = 0.25;
    private static final int CRACKS_PER_PANEL = 1;
    private static final int CRACK_REDRAW = 6;
    private static final int GOUTS_PER_TICK = 3;

    private final int wellEnd;
    private final int riseEnd;
    private final int searEnd;

    /** Per-panel identity: radial offset, height scale, boulder seed. */
    private final double[] panelOut = new double[PANELS];
    private final double[] panelTall = new double[PANELS];
    private final long[] panelSeed = new long[PANELS];
    /** Per-panel crack stubs (bottom fraction, topward fraction, bolt seed). */
    private final float[] crackFrom = new float[PANELS];
    private final float[] crackTo = new float[PANELS];
    private final long[] crackBolt = new long[PANELS];

    private double floorY;
    private Vec3 ringCenter;
    private double bodyHalf; // horizontal half-extent of the body AABB
    private double bodyHeight;
    private double rOpen;
    private double rMid;
    private double rClosed;
    private double wallHeight;
    /** Ring phase, advanced by the spin rate every tick. */
    private double phase;
    private double spinRate = 0.055;
    private float sear;
    private boolean frozen;
    private boolean seared;

    MagmaStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.wellEnd = beat(WELL_END_N);
        // RISE gets at least 6 ticks and SEAR at least 5 even on short durations, so the (t -
        // wellEnd) / (riseEnd - wellEnd) and (t - riseEnd) / (searEnd - riseEnd) divisions never
        // hit zero.
        this.riseEnd = Math.max(wellEnd + 6, beat(RISE_END_N));
        this.searEnd = Math.max(riseEnd + 5, beat(SEAR_END_N));

        for (int i = 0; i < PANELS; i++) {
            panelOut[i] = (rnd.nextDouble() - 0.5) * 0.34;
            panelTall[i] = PANEL_TALL_MIN + rnd.nextDouble() * (PANEL_TALL_MAX - PANEL_TALL_MIN);
            panelSeed[i] = rnd.nextLong();
        }
        reseedCracks();
        ringCenter = ground();
        floorY = targetBox.minY;
        measure();
    }

    /** New crack layout drawn from a generator seeded off the shared random. */
    private void reseedCracks() {
        Random cr = new Random(rnd.nextLong());
        for (int i = 0; i < crackFrom.length; i++) {
            crackFrom[i] = 0.15f + cr.nextFloat() * 0.5f;
            crackTo[i] = crackFrom[i] + 0.15f + cr.nextFloat() * 0.35f;
            crackBolt[i] = cr.nextLong();
        }
    }

    private int beat(int nominalTicks) {
        // Scales a tick count on the 58-tick layout to the real duration, rounded and never below
        // 1. Example: duration 29 makes beat(16) = 8 and beat(32) = 16.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_TICKS));
    }

    /**
     * Size the ring from the live body AABB and scale the wall down so the
     * lifted floor plus the tallest panel stays below the body's top minus a
     * head-room margin. Re-run during WELL so the ring follows the target
     * until the field rises.
     */
    private void measure() {
        // The floors of 0.45 half-width and 1.0 height stop tiny hitboxes from shrinking the ring
        // to a point. rOpen > rMid > rClosed holds for every bodyHalf, so the ring always
        // tightens.
        bodyHalf = Math.max(0.45, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        bodyHeight = Math.max(1.0, targetBox.getYsize());
        rOpen = bodyHalf * 2.1 + 0.9;
        rMid = bodyHalf * 1.55 + 0.55;
        rClosed = bodyHalf * 1.12 + 0.28;
        wallHeight = bodyHeight * 0.62 + 0.25;

        // Keep the whole field (lifted floor + wall + crest) under the
        // body's top minus the head room.
        double ceiling = targetBox.maxY - bodyHeight * HEAD_ROOM - (floorY + LIFT_MAX + 0.02);
        // 1.15 matches PANEL_TALL_MAX, so this is the height of the tallest panel at full rise.
        double tallest = wallHeight * 1.15;
        // Shrinks only when the ceiling is usable. With a squat or oddly placed box where the room
        // is 0.2 or less, the wall keeps its full height instead of collapsing to nothing.
        if (ceiling > 0.2 && tallest > ceiling) {
            wallHeight *= ceiling / tallest;
        }
    }

    // --- animation clock --------------------------------------------------

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double ease(float t) {
        return t * t * (3 - 2 * t);
    }

    /** Radius: open during WELL, easing to the mid ring during RISE, to the
     *  closed ring during SEAR, then held closed. */
    private double radiusAt(float t) {
        if (t <= wellEnd) return rOpen;
        if (t <= riseEnd) {
            // Smoothstep-eased progress through RISE. It is clamped, so a partial tick t past the
            // boundary cannot overshoot.
            double k = ease(clamp01((t - wellEnd) / (riseEnd - wellEnd)));
            return rOpen + (rMid - rOpen) * k;
        }
        if (t <= searEnd) {
            double k = ease(clamp01((t - riseEnd) / (searEnd - riseEnd)));
            return rMid + (rClosed - rMid) * k;
        }
        return rClosed;
    }

    /** Rise of the standing wall above the lifted floor. */
    private float heightAt(float t) {
        if (t <= wellEnd) return 0f;
        return (float) (wallHeight * clamp01((t - wellEnd) / (riseEnd - wellEnd)));
    }

    /** How far the floor of the ring has lifted. */
    private double liftAt(float t) {
        if (t <= wellEnd) return 0.0;
        return LIFT_MAX * clamp01((t - wellEnd) / (riseEnd - wellEnd));
    }

    /** 0..1 cooling blend: the field goes dark as it collapses. */
    private float coolAt(float t) {
        // The divisor is at least 6, so cooling never finishes faster than 6 ticks even when SEAR
        // ends close to the duration.
        return clamp01((t - searEnd) / Math.max(6, duration - searEnd));
    }

    /** Ring phase at a partial tick, extrapolated with the current spin rate. */
    private double phaseAt(float t) {
        // Extrapolates from the last ticked phase so partial-tick renders turn smoothly. It relies
        // on phase and spinRate being the values from the most recent onTick.
        return phase + (t - age) * spinRate;
    }

    private Vec3 ringPoint(int i, double radius, double y, float t) {
        // Double modulo keeps the table index in 0..PANELS-1 for negative i as well, while the
        // angle below still uses the raw i, so i + 1 on the last panel wraps to the first panel's
        // slot one full turn on.
        int k = ((i % PANELS) + PANELS) % PANELS;
        double a = phaseAt(t) + i * (2 * Math.PI / PANELS);
        double r = radius + panelOut[k];
        return new Vec3(ringCenter.x + Math.cos(a) * r, y, ringCenter.z + Math.sin(a) * r);
    }

    // --- phases -----------------------------------------------------------

    /** 0..1 per-panel geyser sprout: staggered around the rim, growing
     *  during WELL and shrinking away over the five ticks after it. */
    private float wellAt(int i, float t) {
        // Geysers are born between 15% and about 60% of WELL, one after another around the rim.
        // Each then takes 55% of WELL to reach full size.
        float born = 0.15f * wellEnd + (i % PANELS) * (0.45f * wellEnd / PANELS);
        float k = clamp01((t - born) / (0.55f * wellEnd));
        // After WELL the geyser fades linearly over 5 ticks, which is why the render passes keep
        // drawing until wellEnd + 5.
        return t > wellEnd ? Math.max(0f, k * (1f - clamp01((t - wellEnd) / 5f))) : k;
    }

    @Override
    protected void onTick() {
        // Opening cues play once, on the first tick. The channel length runs 6 ticks past the end
        // of RISE.
        if (age == 1) {
            channelSelf(riseEnd + 6.0f);
            sound(ground(), SoundEvents.STONE_BREAK, 0.85f, 0.5f);
            sound(ground(), SoundEvents.RAVAGER_ROAR, 0.5f, 0.5f);
            sound(ground(), SoundEvents.LAVA_POP, 0.7f, 0.6f);
        }
        // The phase advances by the previous tick's spinRate before this tick's phase overrides
        // it, so rate changes take effect one tick late.
        phase += spinRate;

        // ---------------- WELL ----------------
        if (age <= wellEnd) {
            // During WELL the ring center, floor and sizes track the live target every tick. They
            // freeze once this branch stops running.
            ringCenter = ground();
            floorY = targetBox.minY;
            measure();
            gatherSelf(0.30f + 0.5f * (age / (float) wellEnd));
            spinRate = 0.03;

            // Magma motes rising from the rim.
            for (int i = 0; i < 2; i++) {
                int v = rnd.nextInt(PANELS);
                Vec3 at = ringPoint(v, rOpen, floorY + 0.05, age);
                mote(at.add(jitter(0.16)), new Vec3(0, 0.12 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                        13 + rnd.nextInt(8), 0.060f, MOLTEN, ORANGE, 0.014f, 0.95f);
            }
            if (age % 2 == 0) {
                Vec3 at = ringPoint(rnd.nextInt(PANELS), rOpen, floorY + 0.05, age);
                sound(at, SoundEvents.LAVA_POP, 0.55f, 0.55f + rnd.nextFloat() * 0.5f);
            }
            if (age % 5 == 0) {
                sound(ground(), SoundEvents.TUFF_BREAK, 0.55f, 0.5f);
                sound(ground(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.55f);
            }
            if (age % 3 == 0) {
                Vec3 at = ringPoint(rnd.nextInt(PANELS), rOpen, floorY + 0.10, age);
                puff(at, new Vec3(0, 0.05, 0).add(jitter(0.02)), 26 + rnd.nextInt(12), 0.34f, 0.04f, SMOKE, 0.26f);
            }
            // Light shake building up during the gather.
            traumaNear(0.05f * (age / (float) wellEnd), 26);
            return;
        }

        // ---------------- RISE ----------------
        if (age <= riseEnd) {
            // The one-time latch marks the first RISE tick. The ring position and sizes stay at
            // their last WELL values from here on.
            if (!frozen) {
                frozen = true;
                sound(ringCenter, SoundEvents.STONE_BREAK, 0.9f, 0.45f);
                sound(ringCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.7f);
                sound(ringCenter, SoundEvents.RAVAGER_STEP, 0.65f, 0.5f);
            }
            // The spin accelerates linearly from 0.055 to 0.085 across RISE.
            spinRate = 0.055 + 0.03 * ((age - wellEnd) / (float) (riseEnd - wellEnd));
            braceSelf(0.45f);

            if (age % 3 == 0) {
                sound(ringCenter, SoundEvents.CALCITE_HIT, 0.5f, 0.55f + rnd.nextFloat() * 0.3f);
                sound(ringCenter, SoundEvents.LAVA_POP, 0.45f, 0.7f);
            }
            for (int i = 0; i < 2; i++) {
                int v = rnd.nextInt(PANELS);
                float h = heightAt(age);
                Vec3 crest = ringPoint(v, radiusAt(age), floorY + liftAt(age) + h, age);
                mote(crest.add(jitter(0.12)), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        12, 0.055f, ORANGE, MOLTEN, 0.010f, 0.95f);
            }
            if (age % 4 == 0) {
                Vec3 crest = ringPoint(rnd.nextInt(PANELS), radiusAt(age),
                        floorY + liftAt(age) + heightAt(age), age);
                puff(crest, new Vec3(0, 0.06, 0), 28, 0.32f, 0.045f, SMOKE, 0.25f);
            }
            traumaNear(0.07f * ((age - wellEnd) / (float) (riseEnd - wellEnd)), 26);
            return;
        }

        // ---------------- SEAR: GROUND POUND + EMBER RAIN ----------------
        if (age <= searEnd) {
            // The hit, the shake and the inward flame burst happen exactly once, on the first SEAR
            // tick. From then on, sear decays by 0.88 each tick.
            if (!seared) {
                seared = true;
                sear = 1f;
                strikeTarget(1.4f, React.SCORCH);
                traumaNear(0.7f, 32);
                sound(ringCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.55f);
                sound(ringCenter, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.6f);
                sound(ringCenter, SoundEvents.STONE_BREAK, 0.8f, 0.45f);
                sound(ringCenter, SoundEvents.FIRE_AMBIENT, 0.7f, 0.5f);
                // The whole rim blooms inward in flame.
                for (int i = 0; i < 26; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // The y offset cancels ringCenter.y, so the burst starts 0.2 above the frozen
                    // floor whatever height ground() returned.
                    mote(ringCenter.add(out.scale(rClosed)).add(0, floorY - ringCenter.y + 0.2, 0),
                            out.scale(-0.05).add(0, 0.22 + rnd.nextDouble() * 0.24, 0),
                            18 + rnd.nextInt(12), 0.075f, rnd.nextBoolean() ? MOLTEN : WHITE_HOT,
                            ORANGE, 0.024f, 0.94f);
                }
            }
            spinRate = 0.072;
            pressTarget(0.55f);
            for (int i = 0; i < 3; i++) {
                int v = rnd.nextInt(PANELS);
                // Pulled 0.19 inside the ring and raised to that panel's own crest height, so the
                // embers spray from the panel tops.
                Vec3 at = ringPoint(v, radiusAt(age) - 0.19, floorY + liftAt(age) + heightAt(age) * panelTall[v], age);
                mote(at, new Vec3(0, 0.26 + rnd.nextDouble() * 0.2, 0).add(jitter(0.05)),
                        14 + rnd.nextInt(8), 0.065f, WHITE_HOT, MOLTEN, 0.020f, 0.94f);
            }
            if (age % 3 == 0) {
                sound(ringCenter, SoundEvents.LAVA_POP, 0.65f, 0.55f + rnd.nextFloat() * 0.5f);
                sound(ringCenter, SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.3f);
            }
            if (age % 2 == 0) {
                // jitter is flattened to the horizontal plane, and the floor offset places the
                // smoke 0.6 above the floor.
                puff(ringCenter.add(jitter(rClosed).multiply(1, 0, 1)).add(0, floorY - ringCenter.y + 0.6, 0),
                        new Vec3(0, 0.08, 0), 30, 0.38f, 0.05f, SMOKE, 0.30f);
            }
            sear *= 0.88f;
            return;
        }

        // ---------------- COLLAPSE ----------------
        spinRate = 0.018;
        sear *= 0.9f;
        // Every CRACK_REDRAW ticks the cracks get a new layout, which makes the net flicker. This
        // also draws from rnd, shifting every later random value.
        if (age % CRACK_REDRAW == 0) {
            reseedCracks();
        }
        // Plays only on the first COLLAPSE tick.
        if (age == searEnd + 1) {
            sound(ringCenter, SoundEvents.CALCITE_BREAK, 0.7f, 0.5f);
            sound(ringCenter, SoundEvents.NETHERITE_BLOCK_BREAK, 0.55f, 0.45f);
        }
        if (age % 6 == 0) {
            sound(ringCenter, SoundEvents.LAVA_POP, 0.4f, 0.6f + rnd.nextFloat() * 0.6f);
        }
        if (age % 9 == 0) {
            sound(ringCenter, SoundEvents.STONE_FALL, 0.45f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        if (age % 3 == 0) {
            int v = rnd.nextInt(PANELS);
            Vec3 crest = ringPoint(v, radiusAt(age), floorY + liftAt(age) + heightAt(age), age);
            mote(crest.add(jitter(0.1)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    16, 0.045f, ORANGE, RUST, 0.008f, 0.96f);
            puff(crest, new Vec3(0, 0.05, 0), 34, 0.36f, 0.05f, SMOKE, 0.24f);
        }
    }

    // --- render -----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double radius = radiusAt(t);
        double base = floorY + liftAt(t) + 0.02;
        float h = heightAt(t);
        float cool = coolAt(t);
        // Heat dims to at most 28% as cooling completes.
        float hot = 1f - cool * 0.72f;

        // -- geysers (WELL + shrinking tail) --
        if (t <= wellEnd + 5) {
            for (int i = 0; i < PANELS; i++) {
                float w = wellAt(i, t);
                if (w <= 0.02f) continue;
                Vec3 at = ringPoint(i, rOpen, floorY + 0.02, t);
                float rise = 0.2f + 0.55f * w;
                FxGeometry.cylinder(buffer, cam, at, at.add(0, rise, 0),
                        0.30f * w, 0.17f * w, 8, MOLTEN, WHITE_HOT, 0.8f * w * fade, 0.55f * w * fade);
                FxGeometry.disc(buffer, cam, at.add(0, 0.03, 0), new Vec3(0, 1, 0),
                        0.4f * w, 12, WHITE_HOT, ORANGE, 0.55f * w * fade, 0f);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y + rise * 0.6, at.z,
                        0.5f * w, 0.16f * w, 0.10f, -0.08f, ORANGE, MOLTEN, WHITE_HOT,
                        0.6f * w * fade, t * 0.4f + i, 5);
            }
            // Glowing lip around the open ring.
            float open = clamp01(t / (float) wellEnd) * (1f - clamp01((t - wellEnd) / 5f));
            for (int i = 0; i < PANELS; i++) {
                Vec3 a = ringPoint(i, rOpen, floorY + 0.03, t);
                Vec3 b = ringPoint(i + 1, rOpen, floorY + 0.03, t);
                FxGeometry.cylinder(buffer, cam, a, b, 0.055f, 0.055f, 4, ORANGE, MOLTEN,
                        0.45f * open * fade, 0.45f * open * fade);
            }
        }
        // Nothing of the wall is drawn until it has risen 0.05.
        if (h < 0.05f) return;

        // -- the crested panels --
        for (int i = 0; i < PANELS; i++) {
            Vec3 foot = ringPoint(i, radius, base, t);
            Vec3 crest = foot.add(0, h * panelTall[i], 0);
            // Glowing edge running up each panel.
            FxGeometry.cylinder(buffer, cam, foot, crest, 0.075f, 0.045f, PANEL_SIDES,
                    ORANGE, WHITE_HOT, 0.75f * hot * fade, 0.55f * hot * fade);
            // Molten trim linking neighbouring crests.
            Vec3 nextFoot = ringPoint(i + 1, radius, base, t);
            // Wraps the height lookup to the first panel's height for the last segment, closing
            // the ring.
            Vec3 nextCrest = nextFoot.add(0, h * panelTall[(i + 1) % PANELS], 0);
            FxGeometry.cylinder(buffer, cam, crest, nextCrest, 0.055f, 0.055f, PANEL_SIDES,
                    MOLTEN, ORANGE, 0.60f * hot * fade, 0.60f * hot * fade);
        }

        // -- the glowing inner face of the wall --
        double inner = Math.max(0.2, radius - WALL_THICK);
        for (int i = 0; i < PANELS; i++) {
            Vec3 a = ringPoint(i, inner, base, t);
            Vec3 b = ringPoint(i + 1, inner, base, t);
            FxGeometry.wall(buffer, cam, a, b, h * 0.9f, MOLTEN, ORANGE,
                    (0.30f + 0.28f * sear) * hot * fade, 0.05f * hot * fade);
        }

        // -- the sear: flame tongues from every crest and a white-hot crest rim --
        if (sear > 0.04f || (t > riseEnd && t <= searEnd)) {
            float g = Math.max(sear, t <= searEnd ? 0.7f : 0f);
            for (int i = 0; i < PANELS; i++) {
                Vec3 crest = ringPoint(i, radius - WALL_THICK * 0.5, base + h * (float) panelTall[i], t);
                // Flame tongues licking up and in from the crests.
                Vec3 inward = new Vec3(ringCenter.x - crest.x, 0, ringCenter.z - crest.z);
                // Guards normalize() against a crest on the ring center, which would otherwise
                // have no inward direction.
                inward = inward.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : inward.normalize();
                Vec3 rise = new Vec3(0, 1, 0).add(inward.scale(0.5)).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, crest.x, crest.y, crest.z,
                        rise, h * 1.4f, 0.26f, MOLTEN, WHITE_HOT, 0.62f * g * fade, t * 0.5f + i);
            }
            for (int i = 0; i < PANELS; i++) {
                Vec3 a = ringPoint(i, radius, base + h * (float) panelTall[i], t);
                Vec3 b = ringPoint(i + 1, radius, base + h * (float) panelTall[(i + 1) % PANELS], t);
                FxGeometry.cylinder(buffer, cam, a, b, 0.10f, 0.10f, 5,
                        WHITE_HOT, ORANGE, 0.90f * g * fade, 0.90f * g * fade);
            }
        }

        // -- glowing floor seams across the whole field --
        FxGeometry.ring(buffer, cam, ringCenter.x, floorY + 0.04, ringCenter.z,
                (float) radius, 0.34f, ORANGE, (0.34f + 0.20f * sear) * hot * fade, 34);
        FxGeometry.ring(buffer, cam, ringCenter.x, floorY + 0.05, ringCenter.z,
                (float) (radius * 0.72), 0.18f, RUST, 0.20f * hot * fade, 26);

        // -- the crack net: bolts opening over the cooling faces --
        if (cool > 0.05f) {
            for (int i = 0; i < PANELS; i++) {
                Vec3 foot = ringPoint(i, radius + 0.03, base, t);
                Vec3 crest = foot.add(0, h * panelTall[i], 0);
                for (int k = 0; k < CRACKS_PER_PANEL; k++) {
                    // Indexes the crack arrays, which hold PANELS entries. This only stays in
                    // range while CRACKS_PER_PANEL is 1.
                    int n = i * CRACKS_PER_PANEL + k;
                    // Endpoints are capped below the crest so a crack never reaches past the panel
                    // top. crackTo can reach up to 1.15.
                    Vec3 a = foot.lerp(crest, Math.min(0.95f, crackFrom[n]));
                    Vec3 b = foot.lerp(crest, Math.min(0.98f, crackTo[n]));
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, crackBolt[n],
                            0.09f, ORANGE, 0.60f * cool * fade, 5);
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double radius = radiusAt(t);
        double base = floorY + liftAt(t) + 0.02;
        float h = heightAt(t);
        float cool = coolAt(t);
        // The crust starts 35% of the way from RUST to CRUST and darkens fully as it cools.
        int crustNow = FxGeometry.lerpColor(RUST, CRUST, 0.35f + 0.65f * cool);

        // Geyser stones.
        if (t <= wellEnd + 5) {
            for (int i = 0; i < PANELS; i++) {
                float w = wellAt(i, t);
                if (w <= 0.02f) continue;
                Vec3 at = ringPoint(i, rOpen, floorY + 0.10 * w, t);
                FxGeometry.boulder(fog, cam, at, (float) (0.34 * w), 0.14f * w, (float) (0.26 * w),
                        0.38f, panelSeed[i], phaseAt(t) + i, ROCK, CRUST, 0.85f * fade);
            }
        }
        if (h < 0.05f) return;

        // -- the dark stone panels --
        double inner = Math.max(0.2, radius - WALL_THICK);
        for (int i = 0; i < PANELS; i++) {
            float tall = (float) panelTall[i];
            float tallNext = (float) panelTall[(i + 1) % PANELS];
            Vec3 a = ringPoint(i, radius, base, t);
            Vec3 b = ringPoint(i + 1, radius, base, t);
            Vec3 ai = ringPoint(i, inner, base, t);
            Vec3 bi = ringPoint(i + 1, inner, base, t);
            // Outer dark face + inner face.
            FxGeometry.wall(fog, cam, a, b, h * tall, crustNow, ROCK, 0.92f * fade, 0.8f * fade);
            FxGeometry.wall(fog, cam, ai, bi, h * tall, crustNow, ROCK, 0.55f * fade, 0.45f * fade);
            // Lidded crown per panel.
            Vec3 aTop = a.add(0, h * tall, 0), bTop = b.add(0, h * tallNext, 0);
            Vec3 aiTop = ai.add(0, h * tall, 0), biTop = bi.add(0, h * tallNext, 0);
            FxGeometry.quadFace(fog, cam, aTop.x, aTop.y, aTop.z, bTop.x, bTop.y, bTop.z,
                    biTop.x, biTop.y, biTop.z, aiTop.x, aiTop.y, aiTop.z, ROCK, 0.88f * fade);
            // A heavy boulder crowning each panel.
            Vec3 crest = aTop.lerp(aiTop, 0.5);
            FxGeometry.boulder(fog, cam, crest, 0.28f, 0.13f, 0.28f, 0.42f,
                    panelSeed[i], phaseAt(t) * 0.5 + i, ROCK, CRUST, 0.9f * fade);
        }
    }
}
