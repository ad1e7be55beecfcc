package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p>Scorching Sands: a heated lane runs from the caster's feet to the target,
 * a wall of sand rolls along it and breaks on the target, leaving cinders
 * clinging to the body that later drop to the ground.</p>
 *
 * <p>Phases by age: {@code HEAT} lights the lane, {@code ROLL} pushes the wave
 * front to the aim, the break strikes the target, {@code STICK} lets the front
 * run on to {@link #OVERRUN} of the lane, and {@code COOL} melts the wave's
 * height away while the lane fades.</p>
 */
final class ScorchingSandsFx extends AbstractMoveFx {

    private static final int SAND_GLOW = 0xFFFFA23A;
    private static final int SAND_HOT = 0xFFFFDC96;
    private static final int EMBER = 0xFFE34A10;
    private static final int SAND_TAN = 0xFF9A7A4E;
    private static final int SAND_DARK = 0xFF4A3A26;
    private static final int COOLED = 0xFF141210;
    private static final int FLOOR_RED = 0xFFB0260C;

    private static final int HEAT_END = 16;
    private static final int ROLL_END = 30;
    private static final int STICK_END = 40;
    private static final int COOL_END = 50;

    private static final int LANE_PANELS = 8;
    private static final float LANE_ALPHA = 0.30f;
    private static final int SHIMMER_COLUMNS = 7;
    private static final int SHIMMER_POINTS = 5;
    private static final int HEAT_COLUMNS = 6;
    private static final int FRONT_PANELS = 12;
    private static final int CLINGS = 20;
    private static final int MAX_GRAINS = 90;
    private static final int ROLL_GRAINS = 7;
    private static final int HEAT_GRAINS = 6;
    /** how far along the lane (fraction of the span) the front may run after the break. */
    private static final double OVERRUN = 1.25;

    private final List<Grain> grains = new ArrayList<>();
    private final List<Cling> clings = new ArrayList<>();

    private final Vec3 axis;
    private final Vec3 lateral;
    private final Vec3 laneStart;
    /** lane length caster foot to aim line. */
    private final double span;
    private final double groundY;
    private final double halfWidth;

    private float heat;
    private float front;
    private float waveHeight;
    private float wash;

    private boolean lit;
    private boolean rolled;
    private boolean landed;
    private boolean cooling;

    ScorchingSandsFx(Vec3 source, Entity target, Vec3 targetFallback,
                     float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // horizontal lane: the caster FOOT to the aim, flattened.
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // A zero-length horizontal run (caster standing on the aim) would make normalize()
        // meaningless, so the lane falls back to +X to keep axis and lateral unit length.
        axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);
        // The lane is at least 1.5 blocks long so a point-blank cast still draws a visible strip;
        // onLane and frontAt scale by this, so front = 1 may land past a very close aim.
        span = Math.max(1.5, flat.length());
        laneStart = new Vec3(feet.x, groundY + 0.02, feet.z);
        halfWidth = Math.max(0.9, targetBox.getSize() * 0.60);
        waveHeight = (float) Math.max(0.4, targetBox.getYsize() * 0.22);
    }

    /** a point {@code k} (0..1) of the way along the lane, raised. */
    private Vec3 onLane(double k) {
        return laneStart.add(axis.scale(span * k));
    }

    /** the wave's advancing face, {@link #front} of the way along. */
    private Vec3 frontAt() {
        return laneStart.add(axis.scale(span * front));
    }

    // =================================================================
    // TICK — heat, roll, break, stick, cool on the age boundaries.
    // =================================================================

    @Override
    protected void onTick() {
        if (age < HEAT_END) {
            // Heat reaches exactly 1 on tick HEAT_END - 1 (15 steps of 1/15), the last HEAT tick,
            // so the whole lane is lit before ROLL starts.
            heat = Math.min(1f, heat + 1f / (float) (HEAT_END - 1));
            braceSelf(0.40f);

            if (!lit) {
                lit = true;
                sound(laneStart, SoundEvents.CAMPFIRE_CRACKLE, 0.7f, 1.0f);
                sound(laneStart, SoundEvents.SAND_PLACE, 0.6f, 0.7f);
            }
            // The dunes finding their heat.
            if (age % 3 == 0) {
                sound(onLane(heat * 0.9), SoundEvents.LAVA_POP, 0.35f,
                        0.8f + rnd.nextFloat() * 0.6f);
            }
            if (age == 12) traumaNear(0.15f, 24);

            // Grains hop out of the heated part of the lane.
            for (int i = 0; i < HEAT_GRAINS; i++) {
                double k = rnd.nextDouble() * heat;
                Vec3 at = onLane(k).add(lateral.scale((rnd.nextDouble() - 0.5) * 2
                        * halfWidth));
                Vec3 vel = new Vec3(0, 0.09 + rnd.nextDouble() * 0.07, 0)
                        .add(jitter(0.02));
                hopGrain(at, vel);
            }
            // Heat motes above the lane.
            for (int i = 0; i < 3; i++) {
                double k = rnd.nextDouble() * heat;
                Vec3 at = onLane(k).add(lateral.scale((rnd.nextDouble() - 0.5) * 2
                        * halfWidth));
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                        14 + rnd.nextInt(8), 0.055f * scale, SAND_GLOW, EMBER,
                        -0.002f, 0.95f);
            }
        } else if (age < ROLL_END) {
            // ROLL — the wave rolls toward the aim line.
            float k = (float) (age - HEAT_END) / (float) (ROLL_END - HEAT_END);
            // Smoothstep of k in 0..1: at age 23, k = 7/14 = 0.5 and front = 0.5. It stays under 1
            // during ROLL; the break sets it to 1 exactly.
            front = k * k * (3f - 2f * k); // smoothstep: it accelerates, then claims the ground
            braceSelf(0.70f);
            if (!rolled) {
                rolled = true;
                // The collapse; then the ground breaking up under it.
                sound(laneStart, SoundEvents.SAND_FALL, 1.0f, 0.55f);
                sound(laneStart, SoundEvents.GRAVEL_BREAK, 0.7f, 0.6f);
            }
            if (age % 2 == 0) {
                sound(frontAt(), SoundEvents.SAND_STEP, 0.3f,
                        0.7f + rnd.nextFloat() * 0.4f);
            }
            if (age % 3 == 0) {
                sound(frontAt(), SoundEvents.LAVA_POP, 0.3f,
                        1.1f + rnd.nextFloat() * 0.5f);
            }

            // Grains thrown forward from just behind the front, up to the crest.
            for (int i = 0; i < ROLL_GRAINS; i++) {
                Vec3 at = frontAt().subtract(axis.scale(rnd.nextDouble() * waveHeight
                                * 1.5))
                        .add(lateral.scale((rnd.nextDouble() - 0.5) * 2 * halfWidth))
                        .add(0, rnd.nextDouble() * waveHeight, 0);
                Vec3 vel = axis.scale(0.10 + rnd.nextDouble() * 0.10)
                        .add(0, 0.04, 0);
                hopGrain(at, vel);
            }
            // The CREST turning over as it rolls — a curl of spray.
            Vec3 crest = frontAt().add(0, waveHeight * 0.9, 0);
            for (int i = 0; i < 4; i++) {
                Vec3 at = crest.add(lateral.scale((rnd.nextDouble() - 0.5) * 2
                        * halfWidth));
                mote(at, axis.scale(0.08).add(0, 0.04 + rnd.nextDouble() * 0.04, 0),
                        12 + rnd.nextInt(8), 0.06f * scale, SAND_HOT, SAND_GLOW,
                        0.004f, 0.95f);
            }
            // Dust kicked up at the front.
            for (int i = 0; i < 2; i++) {
                puff(frontAt().add(lateral.scale((rnd.nextDouble() - 0.5) * 2
                                * halfWidth)).add(0, 0.15, 0),
                        axis.scale(0.05).add(0, 0.035, 0), 26, 0.34f, 0.05f,
                        SAND_DARK, 0.30f);
            }
        } else if (!landed) {
            landed = true;
            front = 1f;
            wash = 1f;
            // THE BREAK: the face slams the body.
            strikeTarget(1.4f, React.SCORCH);
            traumaNear(0.75f, 28);
            sound(impactPoint, SoundEvents.SAND_BREAK, 1.0f, 0.7f);
            sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 0.9f, 0.7f);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.55f);
            buildClings();

            // Hot sparks bursting out from the impact.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                Vec3 dir = out.add(jitter(0.4)).normalize();
                mote(impactPoint, dir.scale(0.18 + rnd.nextDouble() * 0.30)
                                .add(0, 0.12, 0),
                        16 + rnd.nextInt(12), 0.07f * scale, SAND_GLOW, EMBER,
                        0.026f, 0.95f);
            }
            // Dust clouds over the body.
            for (int i = 0; i < 10; i++) {
                puff(onTargetBody(), axis.scale(0.05).add(0, 0.05, 0),
                        30 + rnd.nextInt(14), 0.38f, 0.055f, SAND_DARK, 0.32f);
            }
        } else if (age <= STICK_END) {
            // STICK — the front keeps running on past the target, up to OVERRUN.
            front = (float) Math.min(OVERRUN, front + 0.035);
            // Wash decays geometrically from 1; renderWash stops drawing once it falls to 0.04 or
            // less, and the rings widen as it shrinks.
            wash *= 0.90f;
            pressTarget(0.5f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.LAVA_POP, 0.35f,
                        1.3f + rnd.nextFloat() * 0.4f);
            }
            // Embers rising off the target.
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.04).add(0, 0.05, 0), 12,
                        0.05f * scale, SAND_HOT, EMBER, -0.003f, 0.94f);
            }
        } else if (age <= COOL_END) {
            // COOL — the wave's height melts away.
            if (!cooling) {
                cooling = true;
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.4f);
            }
            // Height shrinks by 12% per COOL tick; once it is 0.05 or less the wave is no longer
            // drawn by renderWave or renderDark.
            waveHeight *= 0.88f;
            if (age % 4 == 0) {
                sound(ground(), SoundEvents.SAND_PLACE, 0.3f,
                        0.9f + rnd.nextFloat() * 0.4f);
            }
        }

        advanceGrains();
        advanceClings();
    }

    private void hopGrain(Vec3 at, Vec3 vel) {
        // Grains past the cap are dropped silently rather than recycled, bounding per-tick work
        // and vertex count.
        if (grains.size() >= MAX_GRAINS) return;
        Grain g = new Grain();
        g.pos = at;
        g.prev = at;
        g.vel = vel;
        g.size = (0.05f + rnd.nextFloat() * 0.05f) * scale;
        g.life = 16 + rnd.nextInt(14);
        grains.add(g);
    }

    private void buildClings() {
        // A fixed seed gives every cast the same cling layout and drop order, independent of rnd.
        Random seeded = new Random(3391L);
        for (int i = 0; i < CLINGS; i++) {
            // Spread evenly round the whole body, with a little jitter.
            double a = 0.3141592653589793 * i
                    + (seeded.nextDouble() - 0.5) * 0.3;
            Cling c = new Cling();
            c.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            c.heightFrac = 0.12 + seeded.nextDouble() * 0.78;
            c.size = (0.10f + seeded.nextFloat() * 0.08f) * scale;
            c.seed = seeded.nextLong();
            // Staggered: they drop over several ticks, not all at once.
            c.dullAt = STICK_END + seeded.nextInt(COOL_END - STICK_END - 5);
            c.yaw = seeded.nextDouble() * Math.PI * 2;
            c.spin = (seeded.nextDouble() - 0.5) * 0.35;
            clings.add(c);
        }
    }

    /**
     * Where a cling SITS: out on the hull from the body's OWN axis at its height, not from the impact point.
     */
    private Vec3 clingSeat(Cling c) {
        double halfX = targetBox.getXsize() * 0.5;
        double halfZ = targetBox.getZsize() * 0.5;
        // Using the larger half-extent with a 4% margin seats every cinder just outside the box
        // whatever its angle, so none sits inside the body.
        double reach = Math.max(halfX, halfZ) * 1.04;
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * c.heightFrac,
                targetCenter.z).add(c.out.scale(reach));
    }

    private void advanceGrains() {
        Iterator<Grain> it = grains.iterator();
        while (it.hasNext()) {
            Grain g = it.next();
            g.prev = g.pos;
            // Gravity then drag each tick; the order means drag also damps the tick's gravity
            // step.
            g.vel = g.vel.add(0, -0.030, 0).scale(0.988);
            g.pos = g.pos.add(g.vel);
            // Land on the ground, bounce softly and slide.
            if (g.pos.y < groundY + 0.04) {
                g.pos = new Vec3(g.pos.x, groundY + 0.04, g.pos.z);
                g.vel = new Vec3(g.vel.x * 0.5, Math.abs(g.vel.y) * 0.35, g.vel.z * 0.5);
            }
            g.age++;
            // Removal goes through the iterator because the list is modified while being walked.
            if (g.age >= g.life) it.remove();
        }
    }

    private void advanceClings() {
        for (Cling c : clings) {
            // The seat is sampled once at the drop tick, so the boulder starts where the glowing
            // shard was last drawn and then falls free of the target's later movement.
            if (!c.fallen && age >= c.dullAt) {
                c.fallen = true;
                c.pos = clingSeat(c);
                c.prev = c.pos;
                // It drops away from the body.
                c.vel = c.out.scale(0.030).add(0, -0.020, 0);
            }
            if (c.fallen) {
                c.prev = c.pos;
                c.vel = c.vel.add(0, -0.035, 0).scale(0.985);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                // A fallen cinder rests with its centre one size above ground, so its boulder sits
                // on the floor rather than sinking into it.
                if (c.pos.y < groundY + c.size) {
                    c.pos = new Vec3(c.pos.x, groundY + c.size, c.pos.z);
                    c.vel = new Vec3(c.vel.x * 0.25, 0, c.vel.z * 0.25);
                    c.spin *= 0.4;
                }
            }
        }
    }

    // =================================================================
    // RENDER — the 3D lane, the wave, the grains, the clings.
    // =================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        renderLane(buffer, cam, camLeft, camUp, t);
        renderWave(buffer, cam);
        renderGrains(buffer, cam, t);
        renderWash(buffer, cam, camLeft, camUp, t);
        renderClings(buffer, cam, t);
    }

    /** The heated strip, the heat columns and the shimmer ribbons along the lane. */
    private void renderLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Nothing of the lane is drawn before the first HEAT tick has raised heat.
        if (heat <= 0.02f) return;
        // The lane fades out during COOL.
        float cool = age <= STICK_END ? 1f
                : Math.max(0f, 1f - (float) (age - STICK_END) / (COOL_END - STICK_END));

        // The heated strip, panels lighting up as the heat advances.
        for (int i = 0; i < LANE_PANELS; i++) {
            double k0 = i / (double) LANE_PANELS;
            double k1 = (i + 1) / (double) LANE_PANELS;
            // Each panel lights over its own eighth of the heat range: with heat = 0.3, panel 2
            // (k0 = 0.25) is 0.4 lit and panel 3 is dark.
            float reached = Math.min(1f, Math.max(0f, (heat - (float) k0)
                    * LANE_PANELS));
            if (reached <= 0.01f) continue;
            Vec3 a = onLane(k0);
            Vec3 b = onLane(k1);
            Vec3 la = lateral.scale(halfWidth);
            float alpha = LANE_ALPHA * reached * cool * fade;
            FxGeometry.quadShaded(buffer, cam,
                    a.x - la.x, a.y, a.z - la.z, FLOOR_RED, alpha * 0.25f,
                    a.x + la.x, a.y, a.z + la.z, FLOOR_RED, alpha * 0.25f,
                    b.x + la.x, b.y, b.z + la.z, SAND_GLOW, alpha,
                    b.x - la.x, b.y, b.z - la.z, SAND_GLOW, alpha);
        }

        // Leaning heat columns over the heated part of the lane.
        for (int i = 0; i < HEAT_COLUMNS; i++) {
            double k = (i + 0.5) / HEAT_COLUMNS;
            if (k > heat) continue;
            Vec3 foot = onLane(k).add(0, 0.02, 0);
            double lean = Math.sin(t * 0.25 + i * 1.7) * 0.3;
            Vec3 top = foot.add(lateral.scale(lean)).add(0, targetBox.getYsize() * 0.85, 0);
            FxGeometry.cylinder(buffer, cam, foot, top, (float) (halfWidth * 0.11), 0.02f, 8,
                    SAND_GLOW, EMBER, 0.35f * heat * cool * fade, 0f);
        }

        // Two ranks of wobbling shimmer ribbons, the back rank shorter.
        for (int rank = 0; rank < 2; rank++) {
            for (int i = 0; i < SHIMMER_COLUMNS; i++) {
                // The back rank is shifted half a column further along, so its last column (k
                // above 1) never lights.
                double k = (i + 0.5 + rank * 0.5) / SHIMMER_COLUMNS;
                if (k > heat) continue;
                Vec3 foot = onLane(k).add(lateral.scale((i % 3 - 1) * halfWidth * 0.6));
                Vec3[] pts = new Vec3[SHIMMER_POINTS];
                for (int p = 0; p < SHIMMER_POINTS; p++) {
                    double h = p / (double) (SHIMMER_POINTS - 1);
                    double wob = Math.sin(t * 0.32 + i * 1.9 + rank * 2.4 + h * 4.6) * 0.22 * h;
                    pts[p] = foot.add(lateral.scale(wob)).add(0, h * (rank == 0 ? 1.6 : 0.8), 0);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f * scale, 0.04f * scale,
                        SAND_GLOW, SAND_HOT, 0.22f * cool * fade, 0f);
            }
        }
    }

    /** A hot seam along the foot of the advancing face. */
    private void renderWave(VertexConsumer buffer, Vec3 cam) {
        // Same visibility test as the wave body in renderDark, so seam and body appear and vanish
        // together.
        if (front <= 0.001f || waveHeight <= 0.05f) return;
        Vec3 base = new Vec3(frontAt().x, groundY + 0.03, frontAt().z);
        Vec3 prev = base.add(lateral.scale(-halfWidth));
        for (int i = 1; i <= FRONT_PANELS; i++) {
            Vec3 next = base.add(lateral.scale(-halfWidth + 2 * halfWidth * i / (double) FRONT_PANELS));
            FxGeometry.wall(buffer, cam, prev, next, 0.05f,
                    SAND_HOT, SAND_GLOW, 0.80f * fade, 0.55f * fade);
            prev = next;
        }
    }

    /** The wave's crest height at a front panel, rippling over time. */
    private float crestHeight(int panel, float t) {
        double a = Math.sin(panel * 1.13 + t * 0.18);
        double b = Math.sin(panel * 0.47 - t * 0.11);
        // The two sines blend to -1..1, so the crest ripples between 44% and 100% of waveHeight.
        return waveHeight * (float) (0.72 + 0.28 * (a * 0.6 + b * 0.4));
    }

    /** The hot grains, drawn as shards along their motion. */
    private void renderGrains(VertexConsumer buffer, Vec3 cam, float t) {
        if (grains.isEmpty()) return;
        // Partial-tick fraction for interpolating prev to pos, clamped to 0..1.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Grain g : grains) {
            Vec3 at = g.prev.lerp(g.pos, pt);
            float life = 1f - g.age / (float) g.life;
            // A grain at rest has no direction, so its shard is drawn pointing up.
            Vec3 dir = g.vel.lengthSqr() > 1.0e-6 ? g.vel.normalize()
                    : new Vec3(0, 1, 0);
            FxGeometry.shard(buffer, cam, at, at.add(dir.scale(g.size * 2.4)),
                    g.size * 0.5f, EMBER, SAND_HOT, 0.75f * life * fade);
        }
    }

    /** Where the wave broke: boil at the wall base, the ground ring, the camera ring. */
    private void renderWash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        if (wash <= 0.04f) return;
        // This local span is the target's size, not the lane length field of the same name.
        float span = (float) Math.max(0.9, targetBox.getSize());
        // Boil along the wall's seated line.
        Vec3 near = targetCenter.subtract(axis.scale(span * 0.5));
        for (int i = 0; i < 3; i++) {
            Vec3 a = near.add(lateral.scale(-span * 0.45))
                    .subtract(0, targetBox.getYsize() * 0.5 - targetBox.getYsize() * 0.30 * i, 0);
            Vec3 b = near.add(lateral.scale(span * 0.45))
                    .subtract(0, targetBox.getYsize() * 0.5 - targetBox.getYsize() * 0.30 * i, 0);
            FxGeometry.wall(buffer, cam, a, b, (float) targetBox.getYsize() * 0.26f,
                    SAND_GLOW, SAND_HOT, 0.45f * wash * fade, 0.12f * wash * fade);
        }
        FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.04, targetCenter.z,
                span * (0.8f + 1.6f * (1f - wash)), 0.30f, SAND_GLOW,
                0.45f * wash * fade, 24);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                span * (0.5f + 1.8f * (1f - wash)), 0.13f * scale, SAND_HOT,
                0.40f * wash * fade, 22);
    }

    /**
     * The cinders still seated on the body, glowing and fading out as their
     * drop time approaches.
     */
    private void renderClings(VertexConsumer buffer, Vec3 cam, float t) {
        for (Cling c : clings) {
            // Only seated cinders are drawn here, so a cinder is never drawn twice.
            if (c.fallen) continue; // fallen ones are drawn in renderDark
            Vec3 seat = clingSeat(c);
            // The ember stutter: the live coal flickering — and going out
            // as it nears the moment it drops.
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.55
                    + (c.seed % 13));
            // Opacity ramps from full eight ticks before dullAt down to zero at dullAt, so a
            // cinder has gone dark on the body just as advanceClings turns it into a falling
            // boulder.
            float goingOut = Math.max(0f, Math.min(1f, (c.dullAt - t) / 8f));
            int hot = FxGeometry.lerpColor(EMBER, SAND_HOT, pulse * goingOut);
            FxGeometry.shard(buffer, cam, seat, seat.add(c.out.scale(c.size * 2.2))
                            .add(0, c.size * 0.6, 0),
                    c.size * 0.6f, SAND_GLOW, hot,
                    (0.45f + 0.35f * pulse) * goingOut * fade);
        }
    }

    // =================================================================
    // DARK — the wave body and the fallen cinders.
    // =================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (front > 0.001f && waveHeight > 0.05f) {
            // The wave body with its ragged crest.
            Vec3 face = frontAt();
            // Rear sheet trails at least 0.8 blocks behind the face so the body keeps depth when
            // the wave is low.
            Vec3 rear = face.subtract(axis.scale(Math.max(0.8, waveHeight * 1.6)));
            Vec3 prevF = face.add(lateral.scale(-halfWidth));
            Vec3 prevR = rear.add(lateral.scale(-halfWidth));
            float prevH = crestHeight(0, t);
            for (int i = 1; i <= FRONT_PANELS; i++) {
                double k = i / (double) FRONT_PANELS;
                Vec3 nextF = face.add(lateral.scale(-halfWidth + 2 * halfWidth * k));
                Vec3 nextR = rear.add(lateral.scale(-halfWidth + 2 * halfWidth * k));
                float h = crestHeight(i, t);
                // Two sheets: the face and a lower back layer.
                FxGeometry.wall(fog, cam, prevF, nextF, (prevH + h) * 0.5f,
                        SAND_DARK, SAND_TAN, 0.88f * fade, 0.6f * fade);
                FxGeometry.wall(fog, cam, prevR, nextR, (prevH + h) * 0.35f,
                        SAND_DARK, SAND_TAN, 0.70f * fade, 0.3f * fade);
                prevF = nextF;
                prevR = nextR;
                prevH = h;
            }
        }

        // Fallen cinders as dark boulders.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Cling c : clings) {
            // pos stays null until a cling falls; the null check also guards the first frame after
            // the flag flips.
            if (!c.fallen || c.pos == null) continue;
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.7f, c.size * 0.9f,
                    0.35f, c.seed, c.yaw, COOLED, SAND_DARK, 0.80f * fade);
        }
    }

    // =================================================================
    // state
    // =================================================================

    private static final class Grain {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        int age;
        int life;
    }

    /** A cinder seated on the target's body until it drops at {@code dullAt}. */
    private static final class Cling {
        Vec3 out;
        double heightFrac;
        float size;
        long seed;
        int dullAt;
        boolean fallen;
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
    }

}
