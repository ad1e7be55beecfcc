/*
 * Builds a ground-quake effect from one seed. The constructor fixes seven radial crack polylines
 * around a point just above the ground, each with one side branch. The fog pass draws each opened
 * crack as a dark band with raised lips, then bouncing pebbles and a spreading dust ring. The
 * additive pass lays a glowing beam over the opened part of each crack. Both passes read the same
 * precomputed arrays and time their growth from the inherited tick clock.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Quake — stomp burst, fissures race + split, cracked ejecta, dust. */
final class QuakeCrack extends Showpiece {
    /**
     * Number of radial cracks; the crack, branch and branch-root arrays are all sized by it.
     */
    private static final int CRACKS = 7;
    private static final int NODES = 6, BRANCH_NODES = 3, PEBBLES = 10, DUST = 10;
    private static final double GRAVITY = 0.045;
    private static final int FISSURE = 0xFF2A1E12, LIP = 0xFF8A6A3E, LIP_SKIRT = 0xFF6A5030,
            DUST_CORE = 0xFFC2A878, DUST_RIM = 0xFF9C8662;
    private final FxStyle style = FxStyle.of("ground");
    private final long seed;
    private final Vec3 origin;
    /**
     * One polyline of NODES points per crack, filled in the constructor and never changed
     * afterwards.
     */
    private final Vec3[][] cracks = new Vec3[CRACKS][];
    private final Vec3[][] branches = new Vec3[CRACKS][];
    /**
     * Index into cracks[k] of the node where branch k starts.
     */
    private final int[] branchFrom = new int[CRACKS];

    QuakeCrack(EmoteCueContext ctx) {
        // 30 ticks is the span used when the context duration is 0 or less, which also makes the
        // cue held.
        super(ctx, 30);
        seed = Kit.seed(ctx, 0x6A0L);
        Vec3 at = ctx.anchor(1f);
        // Keeps the anchor's x and z but takes y from the ground, raised 0.012 so the bands sit
        // just above the surface.
        origin = new Vec3(at.x, Kit.ground(ctx, 1f).y + 0.012, at.z);

        double base = Kit.hash(seed, 1) * Math.PI * 2.0;
        for (int k = 0; k < CRACKS; k++) {
            // Crack angles are spaced 2π/7 apart from a seeded base angle, each nudged by a seeded
            // signed value scaled by 0.35 rad.
            double a = base + Math.PI * 2.0 * k / CRACKS + Kit.signed(seed, k + 10) * 0.35;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            // d turned 90° in the horizontal plane, used for the sideways kinks.
            Vec3 side = new Vec3(-d.z, 0, d.x);
            double len = 1.5 + Kit.hash(seed, k + 20);
            cracks[k] = new Vec3[NODES];
            for (int i = 0; i < NODES; i++) {
                // Nodes are evenly spaced along the crack; with len 2, node 3 sits at s = 2·3/5 =
                // 1.2 before the 0.08 offset from the origin.
                double s = len * i / (NODES - 1.0);
                // The first node gets no kink, so every crack starts on its own ray.
                double kink = i == 0 ? 0 : Kit.signed(seed, k * 16L + i + 30) * 0.12;
                cracks[k][i] = origin.add(d.scale(s + 0.08)).add(side.scale(kink));
            }
            // The branch starts at node 2 plus the truncated doubled hash.
            branchFrom[k] = 2 + (int) (Kit.hash(seed, k + 40) * 2);
            // The branch turns 0.6 rad to one side of its crack, and the hash picks the side.
            double ba = a + (Kit.hash(seed, k + 50) < 0.5 ? -0.6 : 0.6);
            Vec3 bd = new Vec3(Math.cos(ba), 0, Math.sin(ba));
            double blen = 0.5 + 0.4 * Kit.hash(seed, k + 60);
            branches[k] = new Vec3[BRANCH_NODES];
            // The first branch node lies exactly on the crack node. Later nodes run along bd out
            // to blen, with small seeded sideways jitter.
            for (int i = 0; i < BRANCH_NODES; i++)
                branches[k][i] = cracks[k][branchFrom[k]].add(bd.scale(blen * i / (BRANCH_NODES - 1.0)))
                        .add(side.scale(i == 0 ? 0 : Kit.signed(seed, k * 8L + i + 70) * 0.06));
        }
    }

    private float open(int k, float t) {
        // Each crack starts opening 0.4 ticks after the previous one, and its eased input reaches
        // 1 five ticks later. Crack 6 runs from t = 2.4 to t = 7.4.
        return Kit.easeOut((t - k * 0.4f) / 5f);
    }

    private static float[] taper(int n, float from, float to) {
        float[] w = new float[n];
        // Linear widths from `from` to `to`. Math.max keeps n = 1 from dividing by zero. n = 3
        // from 1 to 0.4 gives 1, 0.7, 0.4.
        for (int i = 0; i < n; i++) w[i] = from + (to - from) * i / Math.max(1, n - 1);
        return w;
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin, 3.0)) return;
        float t = time(pt);
        // Fog alpha smooths down over the last 8 ticks before span.
        float a = fade * Kit.smooth((span - t) / 8f);

        for (int k = 0; k < CRACKS; ++k) {
            float f = open(k, t);
            fissure(fog, cam, Kit.partial(cracks[k], f), 0.05f, a);
            // f·(NODES−1) is how many nodes the crack has reached, and the branch grows over the
            // 1.5 nodes past its root. With the root at 2, f = 0.4 gives 0 and f = 0.7 gives 1.
            float bf = Kit.clamp01((f * (NODES - 1) - branchFrom[k]) / 1.5f);
            fissure(fog, cam, Kit.partial(branches[k], bf), 0.03f, a);
        }

        for (int p = 0; p < PEBBLES; ++p) {
            // Each pebble's launch is delayed by up to three times its hash, and it is skipped
            // until then.
            float b = (float) Kit.hash(seed, p + 100) * 3f;
            double age = t - b;
            if (age < 0) continue;
            double ang = Kit.hash(seed, p + 110) * Math.PI * 2.0;
            Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double vy = 0.24 + 0.14 * Kit.hash(seed, p + 120);
            double vo = 0.035 + 0.045 * Kit.hash(seed, p + 130);
            // t1 is the first hop's full flight time, 2·vy/g. The second hop keeps 35% of vy. For
            // vy = 0.3: t1 ≈ 13.3, vy2 = 0.105, t2 ≈ 4.7. After both hops y stays at 0.
            double t1 = 2 * vy / GRAVITY, vy2 = vy * 0.35, t2 = 2 * vy2 / GRAVITY;
            double y;
            if (age < t1) y = vy * age - 0.5 * GRAVITY * age * age;
            else if (age < t1 + t2) {
                double s = age - t1;
                y = vy2 * s - 0.5 * GRAVITY * s * s;
            } else y = 0;
            // Clamping age stops the outward drift and the spin input once the bounces end.
            double moving = Math.min(age, t1 + t2);
            float hx = (float) (0.07 + 0.06 * Kit.hash(seed, p + 140));
            // Radial start offset 0.2 + 0.4·hash plus drift vo per tick of motion. The pebble is
            // raised 0.7·hx so it rests on the ground.
            Vec3 c = origin.add(d.scale(0.2 + 0.4 * Kit.hash(seed, p + 150) + vo * moving))
                    .add(0, y + hx * 0.7, 0);
            FxGeometry.boulder(fog, cam, c, hx, hx * 0.75f, hx * 0.9f, 0.35f, seed + p,
                    moving * 0.30, style.glow(), 0xFF5A4426, 0.95f * a);
        }

        for (int m = 0; m < DUST; ++m) {
            double ang = Math.PI * 2.0 * m / DUST + Kit.hash(seed, m + 200);
            // The dust ring eases out from radius 0.2 to 1.5 over 14 ticks, and puff size from
            // 0.25 to 0.6 over 12 ticks.
            double r = 0.2 + 1.3 * Kit.easeOut(t / 14f);
            float size = 0.25f + 0.35f * Kit.easeOut(t / 12f);
            // Dust alpha falls linearly from 0.4 to 0 at span.
            FxGeometry.puff(fog, cam, left, up, origin.x + Math.cos(ang) * r,
                    origin.y + 0.15 + 0.1 * Kit.hash(seed, m + 210), origin.z + Math.sin(ang) * r,
                    size, DUST_CORE, DUST_RIM, 0.4f * (1f - Kit.clamp01(t / span)) * fade, 12);
        }
    }

    private void fissure(VertexConsumer fog, Vec3 cam, Vec3[] pts, float width, float a) {
        // A partial crack with fewer than two points has no segment to draw.
        if (pts == null || pts.length < 2 || a <= 0.01f) return;
        int n = pts.length;
        // The band tapers from 1.2× to 0.4× the given width along the crack.
        Kit.groundBand(fog, cam, pts, taper(n, width * 1.2f, width * 0.4f),
                Kit.fill(n, FISSURE), Kit.fill(n, 0.9f * a));
        for (int i = 0; i < n - 1; ++i) {
            Vec3 d = Kit.flat(pts[i + 1].subtract(pts[i]), new Vec3(1, 0, 0));
            Vec3 side = new Vec3(-d.z, 0, d.x);
            // Lip offset shrinks from full width to 0.3× width, plus a 0.045 margin. For width
            // 0.05 and n = 6, it runs from 0.095 at the first node to 0.06 at the last.
            double wa = width * (1.0 - 0.7 * i / (n - 1.0)) + 0.045;
            double wb = width * (1.0 - 0.7 * (i + 1) / (n - 1.0)) + 0.045;
            // s = −1 and s = +1 draw one lip on each side of the fissure.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 pa = pts[i].add(side.scale(s * wa));
                Vec3 pb = pts[i + 1].add(side.scale(s * wb));
                FxGeometry.ridgeSpan(fog, cam, pa, pb, side.scale(0.05), side.scale(0.05),
                        new Vec3(0, 0.035, 0), new Vec3(0, 0.03, 0),
                        LIP, LIP_SKIRT, 0.9f * a, 0.9f * a);
            }
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin, 3.0)) return;
        float t = time(pt);
        // Glow follows the fraction t/span, so a longer span stretches it.
        float glow = fade * Kit.bump(t / span, 0.05f, 0.6f);
        for (int k = 0; k < CRACKS; ++k) {
            Vec3[] pts = Kit.partial(cracks[k], open(k, t));
            if (pts == null || pts.length < 2) continue;
            Vec3[] lit = new Vec3[pts.length];
            // Raised 0.01 so the beam lies over the fog band beneath it.
            for (int i = 0; i < pts.length; ++i) lit[i] = pts[i].add(0, 0.01, 0);
            Kit.beam(out, cam, left, up, lit, taper(lit.length, 1f, 0.4f),
                    0.12f, style.glow(), 0.4f * glow, 0.035f, style.core(), 0.75f * glow);
        }
    }
}
