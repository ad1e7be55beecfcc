package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Valkyrja - a fractal lightning channel writes itself down to a point beside
 * the target with forks branching off it, the strike flashes, throws a crown of
 * sparks and rakes the ground with short crackles, leaving a scorch mark.
 */
final class StormBolt extends Showpiece {
    private static final int CORE = 0xFFFFFFFF;
    private static final int GLOW = 0xFF7FC8FF;
    private static final int HOT = 0xFFFF9A3D;
    private static final int SCORCH = 0xFF141414;

    private static final int LEVELS = 4;
    private static final int BRANCHES = 4;
    private static final int BRANCH_NODES = 6;
    private static final int SPARKS = 14;
    private static final int CRACKLES = 3;
    private static final float LEADER = 1.2f;    // duration of the descending leader before the strike

    private final long seed;
    private final Vec3 strike;
    private final Vec3[] channel;                // main channel nodes, top to bottom
    private final Vec3[][] branches = new Vec3[BRANCHES][];
    private final int[] branchFrom = new int[BRANCHES];   // channel node each forks off

    StormBolt(EmoteCueContext ctx) {
        super(ctx, 12);
        this.seed = Kit.seed(ctx, 0xB017);
        Vec3 ground = Kit.ground(ctx, 1f);
        // Strike point: to the right and slightly ahead
        Vec3 right = ctx.right(1f);
        Vec3 fwd = ctx.forward(1f);
        strike = ground.add(right.scale(1.5)).add(fwd.scale(0.2)).add(0, 0.02, 0);
        Vec3 top = strike.add(0, 12.0, 0).add((ground.x - strike.x) * 0.3, 0, (ground.z - strike.z) * 0.3);
        this.channel = fractal(top, strike);

        // Forks start from a channel node so they stay attached to it
        for (int b = 0; b < BRANCHES; b++) {
            // The branch start lies in [3, channel.length - 6], which is 3 to 11 for the 17 nodes
            // that LEVELS = 4 gives. Forks never start at the very top or near the strike.
            branchFrom[b] = 3 + (int) (Kit.hash(seed, b + 400) * (channel.length - 8));
            Vec3 from = channel[branchFrom[b]];
            double a = Kit.hash(seed, b + 410) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a) * 0.6, -0.8, Math.sin(a) * 0.6).normalize();
            // The fork's total length of 1.5 to 3 is split across the five steps after the start
            // node.
            double step = (1.5 + 1.5 * Kit.hash(seed, b + 420)) / 5.0;
            Vec3[] pts = new Vec3[BRANCH_NODES];
            pts[0] = from;
            for (int i = 1; i < BRANCH_NODES; i++) {
                Vec3 jitter = new Vec3(Kit.signed(seed, b * 32 + i + 430),
                        Kit.signed(seed, b * 32 + i + 431) * 0.3, Kit.signed(seed, b * 32 + i + 432));
                // Jitter is flattened vertically and renormalised, so each step keeps the same
                // length while bending.
                pts[i] = pts[i - 1].add(dir.add(jitter.scale(0.6)).normalize().scale(step));
            }
            branches[b] = pts;
        }
    }

    // Midpoint displacement, deterministic from the seed
    private Vec3[] fractal(Vec3 top, Vec3 bottom) {
        // 2^LEVELS + 1 nodes, so every pass halves each interval exactly. With LEVELS = 4, that is
        // 17 nodes over four passes.
        int n = (1 << LEVELS) + 1;
        Vec3[] p = new Vec3[n];
        p[0] = top;
        p[n - 1] = bottom;
        int k = 0;
        for (int step = n - 1; step > 1; step /= 2) {
            for (int i = 0; i + step < n; i += step) {
                Vec3 a = p[i], b = p[i + step];
                double len = a.distanceTo(b);
                // Each kick uses three fresh hash slots, 45 in total for four levels. The slots
                // stay below 400, so they never collide with the branch or spark hashes.
                Vec3 kick = new Vec3(Kit.signed(seed, k++), Kit.signed(seed, k++) * 0.2, Kit.signed(seed, k++));
                // Displacement scales with the current interval length, so finer levels wiggle
                // less and the channel stays coherent.
                p[i + step / 2] = Kit.lerp(a, b, 0.5).add(kick.scale(len * 0.18));
            }
        }
        return p;
    }

    // Brightness envelope of the channel itself, decoupled from the flash:
    // leader, main stroke, then two re-strike flickers
    private static float stroke(float t) {
        // The leader is held at a constant dim level. The main stroke is full for 1.8 ticks and
        // then fades over 2.5, with re-strikes at +3.8 and +6.8 each decaying over 2 ticks.
        if (t < LEADER) return 0.55f;
        float main = t < LEADER + 1.8f ? 1f : Math.max(0f, 1f - (t - (LEADER + 1.8f)) / 2.5f) * 0.9f;
        float re1 = t >= LEADER + 3.8f && t < LEADER + 5.8f
                ? 0.75f * (1f - (t - (LEADER + 3.8f)) / 2f) : 0f;
        float re2 = t >= LEADER + 6.8f && t < LEADER + 8.8f
                ? 0.5f * (1f - (t - (LEADER + 6.8f)) / 2f) : 0f;
        return Math.max(main, Math.max(re1, re2));
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(strike.add(0, 6, 0), 7.0)) return;
        float t = time(pt);

        // The channel writes itself down before it lands
        float b = stroke(t) * fade;
        // At least two nodes are shown so the ribbon always has a segment. Easing makes the leader
        // race down at first and slow near the ground.
        int shown = t < LEADER ? Math.max(2, (int) Math.ceil(channel.length * Kit.easeOut(t / LEADER))) : channel.length;
        Vec3[] main = Arrays.copyOf(channel, shown);
        if (b > 0.01f) {
            Kit.beam(out, cam, left, up, main, null, 0.42f,
                    GLOW, 0.4f * b, 0.12f, GLOW, 0.6f * b);
            FxGeometry.ribbon(out, cam, left, up, main, 0.05f, 0.05f, CORE, CORE, b, b);

            for (int k = 0; k < BRANCHES; k++) {
                // A fork appears only once the channel has grown past its start node, so it never
                // floats detached.
                if (branchFrom[k] >= shown) continue;
                Kit.beam(out, cam, left, up, branches[k], new float[]{1f, 0.9f, 0.75f, 0.6f, 0.4f, 0.2f}, 0.2f,
                        GLOW, 0.3f * b, 0.06f, GLOW, 0.5f * b);
                FxGeometry.ribbon(out, cam, left, up, branches[k], 0.025f, 0.008f, CORE, CORE, 0.85f * b, 0.4f * b);
            }
        }

        // Everything from the hit on is timed from the moment the leader lands
        float hit = t - LEADER;
        if (hit < 0) return;

        Kit.flash(out, cam, left, up, strike.add(0, 0.4, 0), 1.5f, CORE, GLOW,
                0.8f * Kit.flashCurve(hit) * fade, ctx);

        // Crown of sparks on gravity arcs, cooling from white through glow to hot
        for (int s = 0; s < SPARKS && hit < 9f; s++) {
            double a = Math.PI * 2 * s / SPARKS + Kit.hash(seed, s + 500) * 0.4;
            Vec3 v = new Vec3(Math.cos(a) * (0.08 + 0.08 * Kit.hash(seed, s + 510)),
                    0.10 + 0.10 * Kit.hash(seed, s + 520), Math.sin(a) * (0.08 + 0.08 * Kit.hash(seed, s + 510)));
            Vec3 p = strike.add(v.scale(hit)).add(0, -0.015 * hit * hit, 0);
            // Sparks that have fallen below the strike point are skipped rather than drawn
            // underground.
            if (p.y < strike.y) continue;
            Vec3 vel = v.add(0, -0.03 * hit, 0);
            float u = hit / 9f;
            int c = u < 0.4f ? FxGeometry.lerpColor(CORE, GLOW, u / 0.4f)
                    : FxGeometry.lerpColor(GLOW, HOT, (u - 0.4f) / 0.6f);
            FxGeometry.segment(out, cam, left, up, p.subtract(vel.scale(1.2)), p, 0.03f, c, 0.9f * (1f - u) * fade);
        }

        // Three short crackles rake the ground around the strike (reseeded each
        // tick, so they flicker rather than freeze)
        if (hit < 4f) {
            float c = 1f - hit / 4f;
            for (int k = 0; k < CRACKLES; k++) {
                // The tick is floored into the hash and the bolt seed, so the crackle shape is
                // fixed within a tick and jumps each whole tick.
                double a = Kit.hash(seed, k + 600 + (long) hit * 10) * Math.PI * 2;
                Vec3 to = strike.add(Math.cos(a) * (0.6 + 0.3 * Kit.hash(seed, k + 610)), 0,
                        Math.sin(a) * (0.6 + 0.3 * Kit.hash(seed, k + 610)));
                FxGeometry.bolt(out, cam, left, up, strike, to, seed + k + (long) hit * 7, 0.03f, GLOW, 0.7f * c * fade, 4, 0.08, 1.5);
                FxGeometry.bolt(out, cam, left, up, strike, to, seed + k + (long) hit * 7, 0.011f, CORE, 0.9f * c * fade, 4, 0.08, 1.5);
            }
        }
    }

    // Scorch mark under the strike, fading in after the hit and out before the end
    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        float hit = time(pt) - LEADER;
        if (hit < 0 || !Kit.onScreen(strike, 1.0)) return;
        // Fades in over 1.5 ticks after the hit and fades out over the last 3 ticks of the span.
        float a = Kit.smooth(hit / 1.5f) * Kit.smooth((span - LEADER - hit) / 3f) * fade;
        FxGeometry.disc(fog, cam, strike.add(0, -0.005, 0), Kit.UP, 0.55f, 14, SCORCH, SCORCH, 0.65f * a, 0f);
    }
}
