/*
 * Grows a small garden on the ground around the performer over the life of the effect. The
 * constructor fixes the ground origin, the seed and the facing heading once, so the pattern stays
 * put in the world. draw then rebuilds every vine, flower and loose petal from the elapsed time
 * alone, using seeded hashes rather than stored particles. spiral places points along an arm, spot
 * and sprout turn a flower index into a place and a start time, and the flowers and the drifting
 * petals both read those same positions.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Two spiral vines creep outward across the ground, sprouting flowers along
 * them that grow and open, and later release drifting petals.
 */
final class BloomFlowers extends Showpiece {
    /**
     * Flowers alternate between the two arms, so FLOWERS is 18 and flower i sits on arm i % 2 at
     * step i / 2 of the 9 steps.
     */
    private static final int ARMS = 2;
    private static final int PER_ARM = 9;
    private static final int FLOWERS = ARMS * PER_ARM;
    private static final int PETALS = 6;
    /**
     * DRIFT is both the number of loose petals and the stride between hash indices; since every
     * flower index is below 18, offsets such as i + DRIFT * 2 or i + DRIFT * 3 + 10 never overlap
     * each other.
     */
    private static final int DRIFT = 20;
    /** Vertices laid per spiral arm. */
    private static final int VINE = 30;
    /** Angle swept from the heart to the rim. */
    private static final double TURN = 1.6 * Math.PI;

    private static final int POLLEN = 0xFFF2FF8A;
    private final FxStyle style = FxStyle.of("grass");
    private final long seed;
    private final Vec3 origin;
    private final double base;

    BloomFlowers(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 177L);
        origin = Kit.ground(ctx, 1.0f);
        Vec3 f = ctx.forward(1.0f);
        // Heading of the forward vector in the ground plane, so arm 0 starts just ahead of the
        // performer and arm 1, offset by pi, starts behind.
        base = Math.atan2(f.z, f.x);
    }

    @Override
    int linger() {
        return 12;
    }

    /**
     * s runs from 0 at the heart to 1 at the rim: the radius grows from 0.5 to 2.0 while the angle
     * sweeps 1.6 pi. For example, arm 1 at s = 0.5 lies 1.25 out, at angle base + 1.8 pi.
     */
    private Vec3 spiral(int arm, double s) {
        double a = base + arm * Math.PI + s * TURN;
        double r = 0.5 + 1.5 * s;
        return origin.add(Math.cos(a) * r, 0.015, Math.sin(a) * r);
    }

    /** Flower {@code i} sits at an even step along its arm, jittered slightly. */
    private Vec3 spot(int i) {
        int arm = i % ARMS;
        // Example: i = 5 gives arm 1 and step 2, so s = 2 / 8 = 0.25; the last pair, i = 16 and
        // 17, reach s = 1 at the rim.
        double s = (i / ARMS) / (double) (PER_ARM - 1);
        Vec3 p = spiral(arm, s);
        return p.add(Kit.signed(seed, i) * 0.05, 0.0, Kit.signed(seed, i + DRIFT) * 0.05);
    }

    /** What time flower {@code i} pushes through the soil at. */
    private float sprout(int i) {
        // Each pair sprouts together, 2.2 apart: flowers 0 and 1 at t = 1.0 and the last pair at 1
        // + 8 * 2.2 = 18.6.
        return 1.0f + (i / ARMS) * 2.2f;
    }

    private float stemHeight(int i) {
        return 0.28f + 0.22f * (float) Kit.hash(seed, i + DRIFT * 2);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin, 2.8)) {
            return;
        }
        float t = time(pt);
        // wilt stays 1 while held; otherwise it follows the time left before span over a nine-unit
        // window. It scales the vine alpha and the flower growth, so the whole garden shrinks away
        // at the end.
        float wilt = held ? 1.0f : Kit.smooth((span - t) / 9.0f);
        int core = style.core();
        int deep = style.glow();
        int pale = style.accent();

        /* Both vines advance in step, reaching the rim a little after the
           last flower sprouts. */
        float front = Kit.clamp01((t - 0.5f) / (sprout(FLOWERS - 1) + 2.0f));
        if (front > 0.0f && wilt > 0.0f) {
            for (int arm = 0; arm < ARMS; arm++) {
                // At least two points keep the n - 1.0 divisor nonzero and give the band one
                // segment. With front = 0.5, each arm gets 15 points covering s from 0 to 0.5.
                int n = Math.max(2, (int) (VINE * front));
                Vec3[] pts = new Vec3[n];
                float[] hw = new float[n];
                float[] al = new float[n];
                int[] cs = new int[n];
                for (int k = 0; k < n; k++) {
                    pts[k] = spiral(arm, (front * k) / (n - 1.0));
                    hw[k] = 0.045f;
                    cs[k] = k % 2 == 0 ? core : deep;
                    /* Fades out toward the growing tip. */
                    al[k] = 0.55f * fade * wilt * Kit.smooth((n - 1 - k) / 3.0f + 0.2f);
                }
                Kit.groundBand(out, cam, pts, hw, cs, al);
            }
        }

        for (int i = 0; i < FLOWERS; i++) {
            float age = t - sprout(i);
            if (age <= 0.0f) {
                continue;
            }
            /* Shrinks away again as the bloom wilts. */
            float grow = Kit.backOut(age / 6.0f) * wilt;
            // Flowers too small to see are skipped, which also drops every flower once wilt
            // reaches zero.
            if (grow <= 0.01f) {
                continue;
            }
            // Opening begins three units after sprouting. open drives both the petal tilt and the
            // centre puff's alpha, so a closed bud draws no puff.
            float open = Kit.smooth((age - 3.0f) / 7.0f);

            Vec3 p = spot(i);
            /* Outward from the heart of the spiral through this flower. */
            Vec3 outward = Kit.flat(p.subtract(origin), new Vec3(1.0, 0.0, 0.0));
            // outward turned 90 degrees in the ground plane; the stem sways along it.
            Vec3 side = new Vec3(-outward.z, 0.0, outward.x);
            double sway = Math.sin(t * 0.12 + i) * 0.04;

            Vec3 tip = p.add(0.0, stemHeight(i) * grow, 0.0)
                    .add(side.scale(sway * grow));

            float a = 0.9f * fade;
            /* A faint glow on the ground beneath the flower. */
            FxGeometry.disc(out, cam, p.add(0.0, 0.012, 0.0), Kit.UP,
                    0.22f * grow, 10, core, deep, 0.25f * a, 0.0f);

            /* The stem. */
            FxGeometry.cylinder(out, cam, p, tip, 0.026f * grow, 0.016f * grow,
                    4, deep, core, a, a);

            for (int s = -1; s <= 1; s += 2) {
                // Two leaves, one on each side, start 30% of the way up the stem and point
                // outward, sideways and upward.
                Vec3 leafBase = Kit.lerp(p, tip, 0.3);
                Vec3 dir = outward.scale(0.7).add(side.scale(s * 0.5))
                        .add(0.0, 0.6, 0.0).normalize();
                Vec3 leafSide = dir.cross(Kit.UP).normalize();
                Kit.petal(out, cam, leafBase, leafBase.add(dir.scale(0.18 * grow)),
                        leafSide, 0.05f * grow, deep, core, a);
            }

            /* Each flower is either white or pale, and its petals tilt
               outward as it opens. */
            boolean white = Kit.hash(seed, i + DRIFT * 3 + 10) < 0.5;
            int outer = white ? 0xFFFFFFFF : pale;
            int inner = white ? pale : core;
            // The petals lean 12 degrees from vertical as a bud and 78 degrees when fully open.
            double tilt = Math.toRadians(12.0f + 66.0f * open);
            double spin = Kit.hash(seed, i + DRIFT * 4 + 10) * (Math.PI * 2.0) + t * 0.01;
            float len = (0.17f + 0.09f * (float) Kit.hash(seed, i + DRIFT * 5 + 10)) * grow;
            FxGeometry.puff(out, cam, left, up, tip.x, tip.y + 0.04, tip.z,
                    0.26f * grow, core, deep, 0.28f * a * open, 12);
            for (int j = 0; j < PETALS; j++) {
                // Six petals sit 60 degrees apart around the tip. radial is each petal's ground
                // heading, and tangent, at right angles to it, sets the petal's width.
                double psi = spin + Math.PI * 2.0 * j / PETALS;
                Vec3 radial = outward.scale(Math.cos(psi)).add(side.scale(Math.sin(psi)));
                Vec3 dir = Kit.UP.scale(Math.cos(tilt)).add(radial.scale(Math.sin(tilt)));
                Vec3 tangent = outward.scale(-Math.sin(psi)).add(side.scale(Math.cos(psi)));
                Kit.petal(out, cam, tip, tip.add(dir.scale(len)), tangent,
                        len * 0.42f, outer, inner, a * 0.9f);
            }
            FxGeometry.puff(out, cam, left, up, tip.x, tip.y + 0.015, tip.z,
                    0.08f * grow, POLLEN, core, a, 8);
        }

        /* Drifting petals, released past the middle of the effect and
           staggered by index. */
        float release = span * 0.55f;
        for (int k = 0; k < DRIFT; k++) {
            // Each loose petal starts up to 12 units after release and lives 22 units, after which
            // drift reaches 1 and the petal is skipped.
            float age = t - (release + (float) Kit.hash(seed, k + DRIFT * 10) * 12.0f);
            if (age <= 0.0f) {
                continue;
            }
            float drift = age / 22.0f;
            if (drift >= 1.0f) {
                continue;
            }
            // Petals 18 and 19 wrap back to flowers 0 and 1. Petals leave from the full stem
            // height rather than the grown height.
            int i = k % FLOWERS;
            Vec3 from = spot(i).add(0.0, stemHeight(i), 0.0);
            Vec3 outward = Kit.flat(from.subtract(origin), new Vec3(1.0, 0.0, 0.0));
            Vec3 p = from
                    .add(outward.scale(0.02 * age))
                    .add(0.0, 0.022 * age + 0.05 * Math.sin(age * 0.3 + k), 0.0)
                    .add(Math.sin(age * 0.21 + k) * 0.08, 0.0, Math.cos(age * 0.17 + k) * 0.08);
            double roll = age * 0.25 + k;
            Vec3 dir = new Vec3(Math.cos(roll), Math.sin(roll * 0.7) * 0.6, Math.sin(roll))
                    .normalize();
            Vec3 side = Kit.unit(dir.cross(Kit.UP), new Vec3(1.0, 0.0, 0.0));
            float a = 0.85f * (1.0f - drift) * Kit.smooth(age / 2.0f) * fade;
            /* Alternates white and pale by index. */
            Kit.petal(out, cam, p, p.add(dir.scale(0.14)), side, 0.06f,
                    k % 2 == 0 ? -1 : pale, core, a);
        }
    }
}
