package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Precipice's Blades: a glowing fault field is laid out between the source
 * and the target, ranks of leaning rock blades rise along it one after the
 * other, three blades then erupt around the target's feet and knock it down,
 * and finally the field sinks back into the ground.
 */
final class PrecipiceBladesFx extends AbstractMoveFx {

    private static final int MAGMA = -42486;
    private static final int EMBER = -26066;
    private static final int WHITE_HOT = -7512;
    private static final int ROCK = -13949922;
    private static final int ROCK_DARK = -15593973;
    private static final int ROCK_LIT = -11781074;
    private static final int ASH = -11910598;
    private static final int ASH_PALE = -8754084;

    // ---- duration-scaled pacing (beats at a nominal 64t cast) ----
    private static final int NOMINAL = 64;
    private static final int HEAT_TICKS = 14;    // ground glow before rock
    private static final int ROWS = 6;           // blade ranks per cast
    private static final int BLADES_PER_ROW = 5;
    private static final int SEAM_SPANS = 6;
    private static final int BRANCHES_PER_FAULT = 4;
    private static final int HEAT_RIBBONS = 8;
    private static final int RIBBON_POINTS = 5;
    private static final int RISE_START = 15;    // first rank, right after heat
    private static final int ROW_STEP = 4;       // steady march cadence
    private static final int RISE_TICKS = 5;     // quick snap up
    private static final int IMPALE_TICK = 36;   // second strike: the spikes
    private static final int IMPALE_BLADES = 3;
    private static final int IMPALE_GLOW_TICKS = 10;
    private static final int LAVA_LICKS = 3;
    // ---- cast end: blades sink in rise order ----
    private static final int SINK_START = 46;
    private static final int SINK_TICKS = 5;
    private static final float SINK_STAGGER = 0.35f; // per blade, in rise order
    private static final float EDGE_COOL = 26f;  // molten → cooled edge decay
    private static final int FOOT_RING_TICKS = 12;
    private static final int RUBBLE_PER_BLADE = 2;

    private static final class Blade {
        Vec3 base;                     // height-0 centreline point
        Vec3 lean;                     // unit lean (up-ish, toward the target)
        Vec3 face;                     // unit width direction
        Vec3 edge;                     // unit depth direction
        float height;
        float halfWidth;
        float thickness;
        int born;
        int order;                     // global rise order, for the sink stagger
        boolean impale;
        long seed;
    }

    /**
     * One fissure of the field. Its branch shapes come from a fixed seed, so
     * re-laying the field reproduces them.
     */
    private static final class Fault {
        Vec3 center;                   // midpoint at field level
        double halfWidth;
        double pos;                    // 0 (nearest the source) .. 1 (farthest)
        double[] brAcross, brAngle, brLen; // secondary branch cracks
        int risen = -1;                // tick this fault's row rose, -1 if not yet
    }

    private final List<Blade> blades = new ArrayList<>();
    private final List<List<Blade>> ranks = new ArrayList<>();
    private final List<Fault> faults = new ArrayList<>();
    private final double[] ribbonAlong = new double[HEAT_RIBBONS];
    private final double[] ribbonAcross = new double[HEAT_RIBBONS];
    private final double[] ribbonPhase = new double[HEAT_RIBBONS];
    private final double fieldY;
    private final double bodyH;

    private final Vec3 origin;         // source position, level with the field
    private final int heatTicks, riseStart, rowStep, impaleAt, sinkStart;
    private Vec3 axis, lateral;
    private double span;
    private int risenRows, order;
    private float impaleGlow;
    private boolean impaled, roared;

    PrecipiceBladesFx(Vec3 source, Entity target, Vec3 targetFallback,
                      float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fieldY = targetBox.minY;
        this.origin = new Vec3(source.x, fieldY, source.z);
        bodyH = Math.max(1.2, targetBox.getYsize());
        heatTicks = beat(HEAT_TICKS);
        // Clamped to at least one tick past the heat phase, so rock never rises while age <=
        // heatTicks still returns early from onTick.
        riseStart = Math.max(heatTicks + 1, beat(RISE_START));
        rowStep = Math.max(2, beat(ROW_STEP));
        // the spike strike after the last rank: tick 36 at a nominal cast
        impaleAt = Math.max(riseStart + rowStep * (ROWS - 1) + 1, beat(IMPALE_TICK));
        // Keeps at least 8 ticks between the spike strike and the sink, whatever the duration
        // scaling does.
        sinkStart = Math.max(impaleAt + 8, beat(SINK_START));

        Random r = new Random(9041);
        for (int i = 0; i < ribbonAlong.length; i++) {
            ribbonAlong[i] = 0.2 + r.nextDouble() * 0.9;
            ribbonAcross[i] = (r.nextDouble() - 0.5) * 1.6;
            ribbonPhase[i] = r.nextDouble() * Math.PI * 2;
        }
        layoutFaults();
    }

    private int beat(int base) {
        // Scales a beat from the nominal 64-tick cast to the actual duration and never returns
        // below 1. For example, a 32-tick cast gives beat(14) = 7 and beat(4) = 2.
        return Math.max(1, Math.round(base * duration / (float) NOMINAL));
    }

    /** (Re)lay the faults between the source and the target's current
     *  position; branch shapes come from a fixed seed. */
    private void layoutFaults() {
        Vec3 toward = new Vec3(targetCenter.x - origin.x, 0, targetCenter.z - origin.z);
        // Never shorter than 4 blocks, so a target standing on or next to the source still gets a
        // field of usable length.
        span = Math.max(4.0, toward.length());
        // With no horizontal separation the field falls back to the +X direction, which avoids
        // normalising a zero vector.
        axis = toward.lengthSqr() > 1e-6 ? toward.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);
        faults.clear();
        // Fixed seed, so a re-lay only moves the faults and keeps their branch shapes. It draws
        // from its own Random and leaves rnd alone.
        Random r = new Random(70041);
        double w0 = Math.max(3.2, bodyW() * 2.4);
        for (int f = 0; f < ROWS; f++) {
            Fault fa = new Fault();
            fa.pos = f / (double) (ROWS - 1);
            // The faults run from 0.28 to 1.08 of the span, so the last one lies slightly beyond
            // the target's centre.
            fa.center = this.origin.add(axis.scale(span * (0.28 + 0.8 * fa.pos)));
            fa.halfWidth = w0 * (0.7 + 0.55 * fa.pos); // the line widens toward the target
            fa.brAcross = new double[BRANCHES_PER_FAULT];
            fa.brAngle = new double[BRANCHES_PER_FAULT];
            fa.brLen = new double[BRANCHES_PER_FAULT];
            for (int k = 0; k < BRANCHES_PER_FAULT; k++) {
                fa.brAcross[k] = -0.85 + 1.7 * r.nextDouble();
                fa.brAngle[k] = r.nextDouble() * Math.PI * 2;
                fa.brLen[k] = 1.5 + r.nextDouble() * 1.5;
            }
            faults.add(fa);
        }
    }

    @Override
    protected void onMissed() {
        // Before any row has risen, re-lay the field toward the target's
        // current position.
        if (risenRows == 0) {
            layoutFaults();
        }
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Cubic ease-out: fast start, soft settle. */
    private static float easeOut(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** 0..1 standing height of a blade right now: eases up over RISE_TICKS
     *  after its rise tick and goes down in the sink window (staggered by
     *  rise order); ordinary blades also start sinking two row steps after
     *  they rose. */
    private float stand(Blade b, float t) {
        // Under a fractional partial tick t, easeOut(clamp01) maps the 0..1 rise progress to 0..1.
        // easeOut(0.5) = 0.875, so a blade is mostly up halfway through its rise.
        float up = easeOut(clamp01((t - b.born) / RISE_TICKS));
        // The sink is staggered by 0.35 ticks per blade in global rise order. With 6 ranks of 5
        // blades plus 3 spikes there are 33 blades, so the last one starts sinking about 11 ticks
        // after the first.
        float sinkAt = sinkStart + b.order * SINK_STAGGER;
        float down = clamp01((t - sinkAt) / SINK_TICKS);
        // Impale blades only go down in the sink window.
        if (!b.impale) {
            // Ordinary blades start an early sink 2 * rowStep ticks after rising, which makes the
            // field a rolling wave. Whichever sink is further along wins.
            down = Math.max(down, clamp01((t - (b.born + rowStep * 2)) / SINK_TICKS));
        }
        // Squaring down gives a slow start and a fast finish to the sink.
        return up * (1f - down * down);
    }

    /** How hot a blade's edges read: full at birth, cooling to 0.3 over
     *  EDGE_COOL ticks. */
    private float edgeHeat(Blade b, float t) {
        // 0.3 + 0.7 * max(0, 1 - age / 26). Ten ticks after birth this gives about 0.73; from 26
        // ticks on it stays at 0.3.
        return 0.3f + 0.7f * clamp01(1f - (t - b.born) / EDGE_COOL);
    }

    /** Field glow at tick t: constant until the sink starts, then fading out
     *  over 15 ticks. */
    private float fieldHeat(float t) {
        if (t < sinkStart) return 0.85f;
        // Reaches 0 fifteen ticks after sinkStart. drawFaults skips the whole field once the heat
        // is at or below 0.02.
        return Math.max(0f, 0.85f * (1f - (t - sinkStart) / 15f));
    }

    /** Seam heat of one fault: the field glow gated by a front that runs
     *  down the line during the heat ramp, so the faults light one by one. */
    private float faultHeat(Fault fa, float t) {
        // The front sweeps across pos in 0..1 over heatTicks / 1.9 ticks. The farthest fault, at
        // pos 1, lights fully at about 53% of the heat phase.
        float front = clamp01(t / heatTicks * 1.9f - (float) fa.pos);
        return fieldHeat(t) * front;
    }

    @Override
    protected void onTick() {
        // The glow decays by 10% per tick. drawImpale stops drawing below 0.03, which is about 33
        // ticks after the strike.
        impaleGlow *= 0.9f;

        // The build-up: the faults heat up, embers and thin smoke rise from
        // the cracks before any rock stands.
        if (age <= heatTicks) {
            float f = (float) age / heatTicks;
            if (age == 1) {
                channelSelf(22f);
                sound(origin, SoundEvents.RAVAGER_STEP, 1f, 0.28f);
                sound(origin, SoundEvents.LAVA_AMBIENT, 1f, 0.42f);
                sound(ground(), SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.3f);
            }
            gatherSelf(0.5f + f * 0.4f);
            traumaNear(0.05f + 0.1f * f, 34.0);
            // lava pops at random points along the faults
            if (age % 3 == 0) {
                // faults always holds ROWS entries after layoutFaults, so nextInt gets a positive
                // bound.
                Fault fa = faults.get(rnd.nextInt(faults.size()));
                sound(onFault(fa, rnd.nextDouble() * 2 - 1), SoundEvents.LAVA_POP,
                        0.6f, 0.35f + rnd.nextFloat() * 0.25f);
            }
            int embers = 3;
            for (int i = 0; i < embers; i++) {
                Fault fa = faults.get(rnd.nextInt(faults.size()));
                Vec3 p = onFault(fa, rnd.nextDouble() * 2 - 1);
                mote(p.add(0, 0.05, 0),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.055f * scale,
                        EMBER, MAGMA, -0.002f, 0.96f);
                if (i == 0) {
                    puff(p.add(jitter(0.4)),
                            new Vec3(0, 0.035, 0).add(jitter(0.015)),
                            26 + rnd.nextInt(12), 0.3f, 0.04f, ASH, 0.2f * f);
                }
            }
            return;
        }

        if (age < sinkStart) braceSelf(0.9f);

        // steady march: one rank every rowStep ticks
        if (risenRows < ROWS && age >= riseStart
                && (age - riseStart) % rowStep == 0) {
            raiseRow(risenRows);
            risenRows++;
        }

        // the second strike: three spikes after the last rank
        if (age == impaleAt && !impaled) {
            impaled = true;
            impaleGlow = 1f;
            raiseImpale();
        }

        // smoke and embers rolling off the standing rock
        if (!blades.isEmpty() && age % 3 == 0 && age < sinkStart + 10) {
            Blade b = blades.get(rnd.nextInt(blades.size()));
            puff(b.base.add(jitter(0.35)),
                    new Vec3(0, 0.045, 0).add(jitter(0.02)),
                    26 + rnd.nextInt(12), 0.32f, 0.045f, ASH, 0.22f);
            mote(b.base.add(jitter(0.3)).add(0, 0.25, 0),
                    jitter(0.05).add(0, 0.07, 0),
                    12 + rnd.nextInt(8), 0.05f * scale, MAGMA, EMBER, 0.016f, 0.95f);
        }

        // the sink: the field goes down
        if (age == sinkStart) {
            sound(ground(), SoundEvents.STONE_FALL, 1f, 0.35f);
            sound(origin, SoundEvents.GRINDSTONE_USE, 0.8f, 0.4f);
            sound(ground(), SoundEvents.LAVA_EXTINGUISH, 0.7f, 0.45f);
        }
        if (age > sinkStart && age % 3 == 0) {
            // The sink front walks the axis from 0.25 to 1.1 of the span over 30 ticks.
            float p = clamp01((age - sinkStart) / 30f);
            Vec3 cp = origin.add(axis.scale(span * (0.25 + p * 0.85)));
            // grinding and dust walking away from the source
            sound(cp, SoundEvents.GRINDSTONE_USE, 0.5f, 0.35f + p * 0.4f);
            for (int i = 0; i < 3; i++) {
                puff(cp.add(jitter(1.4)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(12), 0.36f, 0.05f,
                        i == 0 ? ASH_PALE : ASH, 0.26f);
            }
        }
    }

    private Vec3 onFault(Fault fa, double across) {
        double a = across * fa.halfWidth;
        // the fault bows forward along the axis toward its middle
        double toward = 0.35 * fa.halfWidth * (1 - Math.abs(across));
        return fa.center.add(lateral.scale(a)).add(axis.scale(toward));
    }

    private void raiseRow(int row) {
        Fault fa = faults.get(row);
        fa.risen = age;
        List<Blade> line = new ArrayList<>();
        for (int i = 0; i < BLADES_PER_ROW; i++) {
            // Spreads the blades evenly from -1 to 1 across the fault: -1, -0.5, 0, 0.5 and 1 for
            // 5 blades.
            double u = -1 + 2 * (i / (double) (BLADES_PER_ROW - 1));
            u += (rnd.nextDouble() - 0.5) * 0.18; // the crack is never dead straight
            Blade b = new Blade();
            b.base = onFault(fa, u).add(axis.scale((rnd.nextDouble() - 0.5) * 0.8));
            b.lean = new Vec3(0, 1, 0).add(axis.scale(0.55 + rnd.nextDouble() * 0.25)).normalize();
            b.face = lateral;
            b.edge = axis;
            // scaled to the target's height, growing slightly with each rank
            b.height = (float) Math.max(5, bodyH * 3.2) * (float) (0.9 + 0.25 * row / ROWS);
            b.halfWidth = (float) (0.95 + rnd.nextDouble() * 0.55);
            b.thickness = (float) (0.3 + rnd.nextDouble() * 0.16);
            b.born = age;
            // order is shared with the impale spires, so the sink stagger runs through all blades
            // in the order they rose.
            b.order = order++;
            b.seed = rnd.nextLong();
            blades.add(b);
            line.add(b);
            erupt(b, false);
        }
        ranks.add(line);
        // rock breaking through; pitch rises with each rank
        sound(fa.center, SoundEvents.DEEPSLATE_BREAK, 1f, 0.34f + row * 0.045f);
        sound(fa.center, SoundEvents.STONE_BREAK, 0.85f, 0.3f + row * 0.05f);
        sound(fa.center, SoundEvents.ANVIL_LAND, 0.45f, 0.35f + row * 0.04f);
        traumaNear(0.14f + 0.03f * row, 32.0);
        // one roar as the line passes halfway
        if (!roared && row == ROWS / 2) {
            roared = true;
            sound(origin, SoundEvents.RAVAGER_ROAR, 0.9f, 0.45f);
        }
    }

    /** Second strike: three spires erupt around the target's feet, with a
     *  burst of embers and smoke, and the target is knocked down. */
    private void raiseImpale() {
        Vec3 haw = ground();
        // Shadows the field span. This one is only the spire distance from the target's feet.
        double span = bodyW() * 0.55;
        for (int i = 0; i < IMPALE_BLADES; i++) {
            // The three spires are spaced 120° apart, with the ring turned by 0.4 rad.
            double ang = i * (Math.PI * 2 / 3) + 0.4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Blade b = new Blade();
            b.base = haw.add(out.scale(span));
            b.lean = new Vec3(0, 1, 0).add(out.scale(0.3)).normalize();
            b.face = new Vec3(-out.z, 0, out.x);
            b.edge = out;
            b.height = (float) (9 + rnd.nextDouble() * 2);
            b.halfWidth = (float) (1.35 + rnd.nextDouble() * 0.4);
            b.thickness = (float) (0.42 + rnd.nextDouble() * 0.16);
            b.born = age;
            b.order = order++;
            b.impale = true;
            b.seed = rnd.nextLong();
            blades.add(b);
            List<Blade> solo = new ArrayList<>();
            solo.add(b);
            // Each spire is its own one-blade rank. Its crown ridge therefore has nothing to
            // bridge to.
            ranks.add(solo);
            erupt(b, true);
        }
        sound(haw, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.32f);
        sound(haw, SoundEvents.DEEPSLATE_BREAK, 1f, 0.28f);
        sound(haw, SoundEvents.ANVIL_LAND, 0.9f, 0.38f);
        sound(haw, SoundEvents.LAVA_POP, 0.9f, 0.45f);
        traumaNear(0.9f, 44.0);
        stompSelf(0f);
        strikeTarget(1.7f, React.KNOCKDOWN);
        // ember burst out of the body
        for (int i = 0; i < 34; i++) {
            Vec3 away = jitter(1.0).normalize();
            mote(haw.add(0, 0.3 + rnd.nextDouble() * bodyW(), 0),
                    away.scale(0.18 + rnd.nextDouble() * 0.32)
                            .add(0, 0.26 + rnd.nextDouble() * 0.26, 0),
                    20 + rnd.nextInt(14), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                    rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER, MAGMA, 0.03f, 0.96f);
        }
        for (int i = 0; i < 12; i++) {
            puff(haw.add(jitter(1.2)).add(0, 0.2, 0),
                    new Vec3(0, 0.1, 0).add(jitter(0.05)),
                    32 + rnd.nextInt(14), 0.52f, 0.07f, ASH, 0.38f);
        }
    }

    /** Rubble sparks and smoke thrown out where a blade breaks the ground;
     *  heavier for the impale spires. */
    private void erupt(Blade b, boolean heavy) {
        for (int i = 0; i < RUBBLE_PER_BLADE; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(b.base.add(out.scale(0.4)).add(0, 0.15, 0),
                    out.scale((heavy ? 0.26 : 0.16) * (0.5 + rnd.nextDouble()))
                            .add(0, (heavy ? 0.36 : 0.24) + rnd.nextDouble() * 0.18, 0),
                    10 + rnd.nextInt(6), 0.06f * scale,
                    rnd.nextBoolean() ? EMBER : MAGMA, WHITE_HOT, 0.03f, 0.95f);
        }
        for (int i = 0; i < (heavy ? 4 : 2); i++) {
            puff(b.base.add(jitter(0.4)),
                    new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                    26 + rnd.nextInt(14), heavy ? 0.48f : 0.34f, 0.05f, ASH,
                    heavy ? 0.38f : 0.26f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                              Vector3f camUp, float t) {
        drawFaults(buf, camPos, camRight, camUp, t);
        drawEdges(buf, camPos, camRight, camUp, t);
        drawImpale(buf, camPos, camRight, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 camPos, Vector3f camRight,
                              Vector3f camUp, float t) {
        // Rock bodies are not drawn while dying. The glow passes handle dying themselves.
        if (dying) return;
        for (Blade b : blades) {
            float s = stand(b, t);
            // Blades at or below 2% height are skipped. The same cutoff is used in the glow
            // passes.
            if (s <= 0.02f) continue;
            drawCrust(fog, camPos, b, s);
            drawTornSlab(fog, camPos, b, s);
        }
    }

    /** The rock body: a tapered four-sided slab, dark at the base and lighter
     *  toward the top, with a lit cap. */
    private void drawCrust(VertexConsumer fog, Vec3 camPos, Blade b, float s) {
        float h = b.height * s;
        Vec3 up = b.lean.scale(h);
        Vec3 half = b.face.scale(b.halfWidth * 0.9);
        Vec3 deep = b.edge.scale(b.thickness * 0.86);
        Vec3 tHalf = b.face.scale(b.halfWidth * 0.45);
        Vec3 tDeep = b.edge.scale(b.thickness * 0.28);

        Vec3 b0 = b.base.subtract(half).subtract(deep);
        Vec3 b1 = b.base.add(half).subtract(deep);
        Vec3 b2 = b.base.add(half).add(deep);
        Vec3 b3 = b.base.subtract(half).add(deep);
        Vec3 t0 = b.base.add(up).subtract(tHalf).subtract(tDeep);
        Vec3 t1 = b.base.add(up).add(tHalf).subtract(tDeep);
        Vec3 t2 = b.base.add(up).add(tHalf).add(tDeep);
        Vec3 t3 = b.base.add(up).subtract(tHalf).add(tDeep);

        float a = 0.97f * fade;
        int lit = FxGeometry.lerpColor(ROCK, ROCK_LIT,
                (float) ((b.seed & 0xFF) / 255.0) * 0.6f);
        // four flank panels shaded bottom->top; two of them catch the lit tone
        face(fog, camPos, b0, b1, t1, t0, ROCK_DARK, lit, a);
        face(fog, camPos, b2, b3, t3, t2, ROCK_DARK, ROCK, a);
        face(fog, camPos, b1, b2, t2, t1, ROCK_DARK, lit, a);
        face(fog, camPos, b3, b0, t0, t3, ROCK_DARK, ROCK, a);
        // top face
        FxGeometry.quadFace(fog, camPos, t0.x, t0.y, t0.z, t1.x, t1.y, t1.z,
                t2.x, t2.y, t2.z, t3.x, t3.y, t3.z, lit, a);
    }

    private void face(VertexConsumer fog, Vec3 camPos, Vec3 a, Vec3 b, Vec3 c,
                      Vec3 d, int bottom, int top, float a0) {
        FxGeometry.quadShaded(fog, camPos, a.x, a.y, a.z, bottom, a0,
                b.x, b.y, b.z, bottom, a0, c.x, c.y, c.z, top, a0, d.x, d.y, d.z, top, a0);
    }

    /** A torn ground slab in front of the blade: hinged at ground level and
     *  lifted at its outer lip as the blade stands. */
    private void drawTornSlab(VertexConsumer fog, Vec3 camPos, Blade b, float s) {
        Vec3 out = b.edge.scale(b.halfWidth * 1.5);
        Vec3 width = b.face.scale(b.halfWidth * 1.1);
        Vec3 m0 = b.base.add(out).subtract(width);
        Vec3 m1 = b.base.add(out).add(width);
        // The lip lifts with the standing height, so the slab lies flat when the blade is down.
        double lip = b.thickness * 2.6 * s; // how far the outer lip is lifted
        double y = b.base.y;
        Vec3 lM = m0.add(out.scale(0.7)).add(0, lip, 0);
        Vec3 lM2 = m1.add(out.scale(0.7)).add(0, lip, 0);
        // The hinge edge is raised 0.03 above the base height so it does not z-fight the ground.
        FxGeometry.quadShaded(fog, camPos, m0.x, y + 0.03, m0.z, ROCK_DARK, 0.92f * fade,
                m1.x, y + 0.03, m1.z, ROCK_DARK, 0.92f * fade, lM2.x, lM2.y, lM2.z,
                ROCK, 0.92f * fade, lM.x, lM.y, lM.z, ROCK, 0.92f * fade);
    }

    /** Glowing fault lines laid flat on the ground, with branch cracks, and
     *  heat ribbons rising over the field while it is alive. */
    private void drawFaults(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                            Vector3f camUp, float t) {
        float heat = fieldHeat(t);
        if (heat <= 0.02f) return;
        double y = fieldY + 0.04;
        for (int f = 0; f < faults.size(); f++) {
            Fault fa = faults.get(f);
            float fh = faultHeat(fa, t);
            // a fault dims once its row has risen, down to a quarter
            float scar = fa.risen < 0 ? 1f : Math.max(0.25f, 1f - (t - fa.risen) / 30f);
            float qa = 0.55f * fh * scar * fade;
            if (qa <= 0.02f) continue;
            int hot = FxGeometry.lerpColor(MAGMA, WHITE_HOT, 0.35f + 0.35f * (float) Math.sin(t * 0.22 + f));
            int hotEdge = hot;
            int baseEdge = MAGMA;
            // the seam: six spans, each a hot centre line fading out to both sides,
            // widest in the middle of the fault
            for (int s = 0; s < SEAM_SPANS; ++s) {
                // Six equal spans cover across from -1 to 1. Both neighbouring spans evaluate
                // onFault at each shared end, so the seam has no gaps.
                double bx = -1 + 2 * (s / (double) SEAM_SPANS), bx2 = -1 + 2 * ((s + 1) / (double) SEAM_SPANS);
                Vec3 p0 = onFault(fa, bx), p1 = onFault(fa, bx2);
                double ht = 0.3 * (0.35 + 0.65
                        * Math.sin((s + 0.5) / SEAM_SPANS * Math.PI));
                Vec3 wid = axis.scale(ht);
                // The hot centre line fades to zero alpha on each side. The two quads mirror each
                // other across the seam.
                FxGeometry.quadShaded(buf, camPos, p0.x, y, p0.z, hotEdge, qa, p1.x, y, p1.z, hotEdge, qa, p1.x + wid.x, y, p1.z + wid.z, baseEdge, 0f, p0.x + wid.x, y, p0.z + wid.z, baseEdge, 0f);
                FxGeometry.quadShaded(buf, camPos, p0.x, y, p0.z, hotEdge, qa, p1.x, y, p1.z, hotEdge, qa, p1.x - wid.x, y, p1.z - wid.z, baseEdge, 0f, p0.x - wid.x, y, p0.z - wid.z, baseEdge, 0f);
            }
            // branch cracks tapering away from the seam
            for (int k = 0; k < BRANCHES_PER_FAULT; ++k) {
                Vec3 a = onFault(fa, fa.brAcross[k]);
                Vec3 dir = lateral.scale(Math.cos(fa.brAngle[k])).add(axis.scale(Math.sin(fa.brAngle[k])));
                Vec3 b = a.add(dir.scale(fa.brLen[k]));
                Vec3 w = new Vec3(-dir.z, 0, dir.x).scale(0.17);
                // The branch narrows to 20% of its root width at the tip.
                FxGeometry.quadShaded(buf, camPos, a.x + w.x, y, a.z + w.z, hotEdge, qa * 0.9f, a.x - w.x, y, a.z - w.z, hotEdge, qa * 0.9f, b.x - w.x * 0.2, y, b.z - w.z * 0.2, baseEdge, 0f, b.x + w.x * 0.2, y, b.z + w.z * 0.2, baseEdge, 0f);
            }
        }
        // swaying heat ribbons rising from the field
        if (dying) return;
        for (int i = 0; i < ribbonAlong.length; i++) {
            Vec3 p = origin.add(axis.scale(span * ribbonAlong[i]))
                    .add(lateral.scale(bodyW() * ribbonAcross[i]));
            Vec3[] pts = new Vec3[RIBBON_POINTS];
            for (int j = 0; j < RIBBON_POINTS; j++) {
                double f = j / 4.0;
                double px = Math.sin(ribbonPhase[i] + t * 0.13 + f * 3.4) * 0.55 * f;
                // Each ribbon rises 3.2 blocks. Its sideways sway grows from zero at the base to
                // 0.55 at the top.
                pts[j] = new Vec3(p.x + lateral.x * px, fieldY + 0.05 + f * 3.2, p.z + lateral.z * px);
            }
            FxGeometry.ribbon(buf, camPos, camRight, camUp, pts,
                    0.55f, 0.10f, EMBER, MAGMA, 0.22f * heat * fade, 0f);
        }
    }

    /** Molten edges: a glowing ridge across each rank's crowns, plus each
     *  blade's own side edges and foot ring. */
    private void drawEdges(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                           Vector3f camUp, float t) {
        for (List<Blade> row : ranks) drawRankRidge(buf, camPos, camRight, camUp, row, t);
        for (Blade b : blades) drawBladeMelt(buf, camPos, camRight, camUp, b, t);
    }

    /** A glowing ridge across the crowns of a rank's standing blades,
     *  bridged between neighbours; a blade that has sunk or cooled breaks
     *  the ridge. */
    private void drawRankRidge(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                               Vector3f camUp, List<Blade> row, float t) {
        Vec3 prev = null;
        float prevHeat = 0f;
        boolean prevFresh = false;
        for (Blade b : row) {
            float s = stand(b, t);
            // A sunk or cooled blade resets prev, so the ridge breaks rather than bridging over
            // it.
            if (s <= 0.02f) { prev = null; continue; }
            float heat = edgeHeat(b, t) * s;
            // Skipped blades also reset prev, so no bridge is drawn across them.
            if (heat <= 0.04f) { prev = null; continue; }
            Vec3 tip = b.base.add(b.lean.scale(b.height * s))
                    .add(b.lean.scale(0.12));
            Vec3 edgeHalf = b.face.scale(b.halfWidth * 0.45);
            Vec3 e0 = tip.subtract(edgeHalf), e1 = tip.add(edgeHalf);
            // impale blades always, others for their first 10 ticks, get the white-hot core
            boolean fresh = b.impale || (t - b.born) < 10f;
            if (prev != null) ridgeSpan(buf, camPos, camRight, camUp, prev, e0, b.thickness,
                    Math.min(prevHeat, heat) * 0.8f, prevFresh && fresh);
            ridgeSpan(buf, camPos, camRight, camUp, e0, e1, b.thickness, heat, fresh);
            prev = e1;
            prevHeat = heat;
            prevFresh = fresh;
        }
    }

    private void ridgeSpan(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                           Vector3f camUp, Vec3 a, Vec3 b, float w,
                           float heat, boolean fresh) {
        FxGeometry.segment(buf, camPos, camRight, camUp, a, b, w * 2.2f,
                MAGMA, 0.45f * heat * fade);
        FxGeometry.segment(buf, camPos, camRight, camUp, a, b, w * 0.9f,
                fresh ? WHITE_HOT : EMBER, 0.9f * heat * fade);
    }

    /** Glowing side edges running from the blade's foot to its tip, and a
     *  widening ground ring for the first ticks after it rose. */
    private void drawBladeMelt(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                               Vector3f camUp, Blade b, float t) {
        float s = stand(b, t);
        if (s <= 0.02f) return;
        float heat = edgeHeat(b, t) * s;
        if (heat <= 0.04f) return;
        Vec3 top = b.base.add(b.lean.scale(b.height * s));
        for (int side = -1; side <= 1; side += 2) {
            Vec3 low = b.base.add(b.face.scale(b.halfWidth * 1.12f * side))
                    .add(b.edge.scale(b.thickness * 0.8));
            int glow = b.impale ? WHITE_HOT : EMBER;
            Vec3 tip = top.add(b.face.scale(b.halfWidth * 0.5 * side))
                    .add(b.edge.scale(b.thickness * 0.3));
            FxGeometry.shard(buf, camPos, low, tip, b.thickness * 0.55f,
                    MAGMA, glow, 0.60f * heat * fade);
        }
        // a ground ring at the foot that widens and fades after the rise
        float age0 = t - b.born;
        // The foot ring widens from 1.1 to 2.5 half-widths over 12 ticks while its alpha drops to
        // zero.
        if (age0 < FOOT_RING_TICKS) {
            float fk = 1f - age0 / FOOT_RING_TICKS;
            FxGeometry.ring(buf, camPos, b.base.x, fieldY + 0.06, b.base.z,
                    b.halfWidth * (1.1f + 1.4f * (1f - fk)), 0.26f,
                    MAGMA, 0.5f * fk * fade, 10);
        }
    }

    /** The spike strike: a glowing disc and widening rings under the target
     *  while the impale glow lasts, and flames licking up the three spires. */
    private void drawImpale(VertexConsumer buf, Vec3 camPos, Vector3f camRight,
                            Vector3f camUp, float t) {
        if (impaleGlow > 0.03f) {
            Vec3 haw = ground();
            FxGeometry.disc(buf, camPos, haw.add(0, 0.07, 0), new Vec3(0, 1, 0),
                    (float) (bodyW() * (0.9 + 1.8 * (1f - impaleGlow))),
                    18, WHITE_HOT, MAGMA, 0.42f * impaleGlow * fade, 0.05f * impaleGlow * fade);
            FxGeometry.ring(buf, camPos, haw.x, haw.y + 0.08, haw.z,
                    (float) (bodyW() * 0.8 + (1f - impaleGlow) * 7.5), 0.6f,
                    MAGMA, 0.55f * impaleGlow * fade, 32);
            MoveFxDraw.camRing(buf, camPos, camRight, camUp, targetCenter,
                    (float) (bodyW() * 0.7 + (1f - impaleGlow) * 4.5), 0.2f,
                    EMBER, 0.45f * impaleGlow * fade, 28);
        }
        if (dying) return;
        for (Blade b : blades) {
            if (!b.impale) continue;
            float s = stand(b, t);
            float ageB = t - b.born;
            // Spire flames stop 24 ticks after the strike, even while the spire still stands.
            if (s <= 0.02f || ageB > 24f) continue;
            float k = Math.max(0f, 1f - ageB / 24f);
            // three flames up each side of the spire, fading over 24 ticks
            for (int side = -1; side <= 1; side += 2) {
                for (int s2 = 0; s2 < 3; ++s2) {
                    double frac = 0.15 + 0.3 * s2;
                    Vec3 at = b.base.add(b.lean.scale(b.height * s * frac))
                            .add(b.face.scale((b.halfWidth + 0.4) * side))
                            .add(b.edge.scale(b.thickness * 1.4));
                    FxGeometry.flameLick(buf, camPos, camRight, camUp,
                            at.x, at.y, at.z, 3.5f * s, 0.55f,
                            (float) (b.edge.x * 0.6), (float) (b.edge.z * 0.6),
                            MAGMA, EMBER, WHITE_HOT, 0.7f * k * fade,
                            t * 0.4f + s2 * 2.1f + (side > 0 ? 1.3f : 0f), 6);
                }
            }
            // one taller flame on the crown
            Vec3 crown = b.base.add(b.lean.scale(b.height * s + 0.2));
            FxGeometry.flameLick(buf, camPos, camRight, camUp, crown.x, crown.y, crown.z,
                    4.2f * s, 0.7f, (float) (b.edge.x * 0.6), (float) (b.edge.z * 0.6),
                    MAGMA, EMBER, WHITE_HOT, 0.75f * k * fade, t * 0.33f, 7);
        }
    }
}
