/*
 * Draws a steady fall of gold motes and a few tumbling flakes around a ground point fixed at
 * construction. Every position comes from elapsed time and a per-cue seed, so each frame works out
 * the same paths again without keeping state. The constructor fixes the top of the fall and gives
 * each mote a speed, start delay, ring radius and angle. draw turns elapsed time into each mote's
 * height and sends it back to the top when it lands. Once released, falls that would begin in the
 * final LINGER ticks are skipped, and everything fades over six ticks.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A cascade of falling gold dust - a river of motes spilling down around the
 * player to their feet, with a few heavy flakes drifting down among them.
 * Continuous rather than bursting: you stand in the fall all duration long.
 */
final class GoldDust extends Showpiece {

    private static final int GOLD = 0xFFFFD36B;
    private static final int DEEP = 0xFFFFB000;

    private static final int MOTES = 48;
    private static final int FLAKES = 4;
    private static final int LINGER = 12;

    private final long seed;
    private final Vec3 ground;
    /** Top of the fall: at least 1.6 above the ground and just over the anchor. */
    private final double top;

    private final double[] speed = new double[MOTES];
    private final double[] delay = new double[MOTES];
    private final double[] radius = new double[MOTES];
    private final double[] angle = new double[MOTES];

    GoldDust(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 1550);
        ground = Kit.ground(ctx, 1.0f);
        // The higher of the two wins, so the fall still starts above a tall anchor.
        top = Math.max(ground.y + 1.6, ctx.anchor(1.0f).y + 0.4);
        for (int k = 0; k < MOTES; k++) {
            speed[k] = 0.050 + 0.030 * Kit.hash(seed, k);
            delay[k] = Kit.hash(seed, k + 50) * 14.0;
            // The square root pushes radii outward, so motes spread over the ring's area instead
            // of bunching near the inner 0.4.
            radius[k] = 0.4 + 0.6 * Math.sqrt(Kit.hash(seed, k + 100));
            angle[k] = Kit.hash(seed, k + 150) * (2 * Math.PI);
        }
    }

    @Override
    int linger() {
        return LINGER;
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(ground.add(0, 1.2, 0), 2.2)) {
            return;
        }
        float t = time(pt);
        double fall = top - ground.y - 0.05;
        // When not held, this fades over the last six ticks before span + LINGER.
        float end = held ? 1.0f : Kit.smooth((span + LINGER - t) / 6.0f);

        for (int k = 0; k < MOTES; k++) {
            if (t < delay[k]) {
                continue;
            }
            double travel = (t - delay[k]) * speed[k];
            // cycle counts completed falls and fallen is the remainder. For example, with fall
            // 1.55, speed 0.06 and 40 ticks after the delay, travel is 2.4, cycle is 1 and fallen
            // is 0.85.
            long cycle = (long) Math.floor(travel / fall);
            double fallen = travel - cycle * fall;
            // t - fallen / speed is the tick this fall began. Once released, falls beginning in
            // the last LINGER ticks of the span are dropped, so the stream drains.
            if (!held && t - fallen / speed[k] > span - LINGER) {
                continue;
            }
            float u = (float) (fallen / fall);
            float a = Kit.bump(u, 0.10f, 0.15f) * end * fade;
            if (a <= 0.01f) {
                continue;
            }
            // Each new cycle turns the mote 2.4 radians round the ring, so its next fall lands
            // elsewhere.
            double ang = angle[k] + cycle * 2.4;
            Vec3 p = new Vec3(
                    ground.x + Math.cos(ang) * radius[k] + Math.sin(t * 0.12 + k) * 0.05,
                    top - fallen, ground.z + Math.sin(ang) * radius[k]);
            float len = (0.050f + 0.035f * (float) Kit.hash(seed, k + 200)) * (0.6f + 0.4f * (float) Math.sin(t * 0.8 + k));
            FxGeometry.segment(out, cam, left, up, p, p.add(0, 0.12, 0), 0.008f, GOLD, 0.30f * a);
            Kit.twinkle(out, cam, left, up, p, len, -1,
                    k % 2 == 0 ? GOLD : DEEP, 0.95f * a, k);
        }

        // Heavy flakes drifting down slowly, one every nine ticks
        for (int f = 0; f < FLAKES; f++) {
            double age = t - f * 9.0 - 3.0;
            if (age < 0) {
                continue;
            }
            // Flakes sink 0.025 per tick, so a 1.6 fall lasts about 62 ticks before the flake
            // vanishes 0.05 above the ground.
            double y = top - 0.025 * age;
            if (y < ground.y + 0.05) {
                continue;
            }
            double ang = Kit.hash(seed, f + 300) * (2 * Math.PI);
            Vec3 p = new Vec3(
                    ground.x + Math.cos(ang) * 0.6 + Math.sin(age * 0.2) * 0.15,
                    y, ground.z + Math.sin(ang) * 0.6);
            double roll = age * 0.3 + f;
            Vec3 dir = new Vec3(Math.cos(roll), Math.sin(roll * 0.7) * 0.4, Math.sin(roll)).normalize();
            Vec3 side = Kit.unit(dir.cross(Kit.UP), new Vec3(1, 0, 0));
            float a = Kit.bump((float) ((top - y) / (top - ground.y)), 0.10f, 0.15f) * end * fade;
            Kit.petal(out, cam, p, p.add(dir.scale(0.09)), side, 0.045f, DEEP, GOLD, 0.85f * a);
        }
    }
}
