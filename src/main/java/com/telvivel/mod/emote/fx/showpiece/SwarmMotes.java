/*
 * Draws a swarm of twelve glowing bugs that fly in around an anchor point, each on its own
 * wobbling orbit. The constructor derives each bug's orbit speed and phases once from a seed taken
 * from the cue context, and those arrays are only read after that. Every frame, draw places each
 * bug by calling position at the current time, a moment later for its heading, and at eight
 * earlier times for its trail, then renders a glow, a body, two wings and that trail.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A swarm of glowing bugs, each orbiting the anchor on its own loose path. */
final class SwarmMotes extends Showpiece {

    private static final int BUGS = 12;
    private static final int TRAIL = 8;

    private final FxStyle style = FxStyle.of("bug");
    private final long seed;
    private final double[] omega = new double[BUGS];
    private final double[] phi = new double[BUGS];
    private final double[] psi = new double[BUGS];
    private final double[] chi = new double[BUGS];

    SwarmMotes(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 2822L);
        for (int j = 0; j < BUGS; j++) {
            // The speed is 0.16 plus 0.12 times the hash, and the sign alternates so even bugs
            // circle one way and odd bugs the other. For example, bug 1 gets a negative speed.
            omega[j] = (0.16 + 0.12 * Kit.hash(seed, j)) * (j % 2 == 0 ? 1 : -1);
            phi[j] = Kit.hash(seed, j + 20) * Math.PI * 2;
            psi[j] = Kit.hash(seed, j + 40) * Math.PI * 2;
            chi[j] = Kit.hash(seed, j + 60) * Math.PI * 2;
        }
    }

    /** Where bug {@code j} is at tick {@code t} on its orbit around {@code c}. */
    private Vec3 position(int j, double t, Vec3 c, Vec3 fwd, Vec3 right) {
        double th = omega[j] * t + phi[j];
        // The sine keeps the radius between 0.65 and 1.25 before spread scales it.
        double r = 0.95 + 0.30 * Math.sin(2.3 * th + psi[j]);
        // The base height stays between -0.4 and 0.6.
        double h = 0.5 * Math.sin(1.7 * th + chi[j]) + 0.1;
        // Wider and higher before the bug has arrived and again while the swarm leaves.
        float arrive = Kit.easeOut((float) ((t - j * 0.8) / 10.0));
        // Over the last 10 ticks of span this ramps the swarm outward and upward; it stays 0 while
        // held.
        float leave = held ? 0 : Kit.smooth((float) ((t - (span - 10)) / 10.0));
        // With arrive at 1 and leave at 0 the spread is 1; with arrive at 0 it is 3.
        double spread = 1.0 + 2.0 * (1 - arrive) + 2.2 * leave;
        h += 0.8 * (1 - arrive) + 1.4 * leave;
        return c.add(fwd.scale(Math.cos(th) * r * spread))
                .add(right.scale(Math.sin(th) * r * spread))
                .add(0, h, 0);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 c = ctx.anchor(pt);
        if (!Kit.onScreen(c, 3)) return;
        float t = time(pt);
        Vec3 fwd = ctx.forward(pt);
        Vec3 right = ctx.right(pt);
        // Unless held, the whole swarm fades over its last 4 ticks.
        float env = fade * (held ? 1f : Kit.smooth((span - t) / 4f));
        int core = style.core();
        int deep = style.glow();
        int pale = style.accent();

        for (int j = 0; j < BUGS; j++) {
            // Each bug fades in on the same 0.8-tick stagger as its approach.
            float a = Kit.smooth((t - j * 0.8f) / 4f) * env;
            // Skipping faint bugs avoids their ten position evaluations.
            if (a <= 0.01f) continue;
            Vec3 p = position(j, t, c, fwd, right);
            // The heading points toward where the bug will be 0.3 ticks later.
            Vec3 heading = Kit.unit(position(j, t + 0.3, c, fwd, right).subtract(p), fwd);
            Vec3 side = Kit.unit(heading.cross(Kit.UP), right);

            float blink = 0.6f + 0.4f * (float) Math.sin(t * 0.5 + j * 1.9);
            FxGeometry.puff(out, cam, left, up, p.x, p.y, p.z, 0.17f, core, deep, 0.40f * blink * a, 10);

            // Body, nose to tail.
            FxGeometry.cylinder(out, cam,
                    p.subtract(heading.scale(0.06)), p.add(heading.scale(0.06)), 0.032f, 0.018f, 5,
                    core, pale, 0.9f * a, 0.9f * a);

            // Two flapping wings.
            double flap = 0.9 * Math.sin(t * 2.6 + j);
            for (int s = -1; s <= 1; s += 2) {
                // Here s picks the side. The flap angle swings each wing between sideways and up,
                // and the wing is swept back along the heading before normalizing.
                Vec3 wing = side.scale(s * Math.cos(flap)).add(Kit.UP.scale(Math.sin(flap)))
                        .subtract(heading.scale(0.3)).normalize();
                Kit.petal(out, cam, p, p.add(wing.scale(0.14)), heading, 0.055f, pale, deep, 0.5f * a);
            }

            // A short trail along the bug's recent path.
            Vec3[] trail = new Vec3[TRAIL];
            float[] w = new float[TRAIL];
            // Points are 0.7 ticks apart, so the trail covers 4.9 ticks. Weights taper from 1 down
            // to 0.125.
            for (int k = 0; k < TRAIL; k++) {
                trail[k] = position(j, t - k * 0.7, c, fwd, right);
                w[k] = 1f - k / (float) TRAIL;
            }
            Kit.beam(out, cam, left, up, trail, w, 0.10f, deep, 0.28f * a, 0.028f, core,
                    0.6f * a * blink);
        }
    }
}
