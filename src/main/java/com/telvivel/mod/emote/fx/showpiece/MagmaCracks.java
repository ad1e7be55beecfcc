/*
 * Draws a web of glowing cracks on the ground around a fixed point, in two passes per frame.
 * drawFog lays dark scorch bands along each crack with a crust ridge on each side, and draw lays
 * the glowing bands, a spreading glow disc and small pools on top. Both passes trim each crack
 * from MagmaLayout through opened(k, t), so the fog and the glow always cover the same partly
 * opened length. The seed, layout and origin are fixed at construction, so every frame rebuilds
 * the same geometry, and cool(t) shifts colours and heat toward the cooled palette near the end.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p><b>Magma Cracks</b> &mdash; the ground fractures into a radial web of
 * glowing fissures around the impact point, each one opening from the centre
 * outward and pouring magma. Dark crust ridges line the breaks, the cracks
 * brighten in waves, small magma pools well up at a few of them, and
 * gradually everything cools back down.
 */
final class MagmaCracks extends Showpiece {

    static final int CORE = 0xFFFFE28A;
    static final int GLOW = 0xFFFF5A1F;
    static final int DARK = 0xFF5A1A0A;

    /**
     * COOLED is the colour the glow blends to as cool reaches 1, while CORE blends toward GLOW.
     */
    private static final int COOLED = 0xFF8A1A06;
    private static final int SCORCH = 0xFF1E0A04;
    private static final int CRUST_SKIRT = 0xFF2A0E06;
    private static final int POOLS = 4;

    private final long seed;
    private final MagmaLayout layout;
    private final Vec3 origin;

    MagmaCracks(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 0x3A63L);
        layout = new MagmaLayout(seed);
        // The origin sits 0.012 above the ground point so that the bands are drawn just above the
        // surface.
        origin = Kit.ground(ctx, 1.0f).add(0, 0.012, 0);
    }

    private Vec3[] opened(int k, float t) {
        // Opening progress comes from each crack's own timing: radial crack 3 opens at 1.8 over 8,
        // so at t = 5.8 the ratio handed to easeOut is 0.5.
        float f = Kit.easeOut((t - layout.opensAt(k)) / layout.opensOver(k));
        Vec3[] pts = Kit.partial(layout.crack(k, origin), f);
        // A path with fewer than two points can't form a band, so null tells the callers to skip
        // that crack.
        return pts != null && pts.length >= 2 ? pts : null;
    }

    private float cool(float t) {
        // While held, nothing cools; otherwise the ratio rises from 0 at span - 12 to 1 at span,
        // so cooling takes the last 12 time units.
        return held ? 0f : Kit.smooth((t - (span - 12)) / 12f);
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin, 2.5)) return;

        float t = time(pt);
        // The fog fades in over 3, drops to 40% at full cooling (1 - 0.6), and unless held also
        // fades out over the last 4.
        float a = Kit.smooth(t / 3f) * (1f - 0.6f * cool(t)) * fade
                * (held ? 1f : Kit.smooth((span - t) / 4f));
        if (a <= 0.01f) return;

        for (int k = 0; k < layout.count(); k++) {
            Vec3[] pts = opened(k, t);
            if (pts == null) continue;
            int n = pts.length;
            // Radial cracks get a wider scorch (0.12) than the connectors (0.09).
            float w = layout.radial(k) ? 0.12f : 0.09f;
            Kit.groundBand(fog, cam, pts,
                    Kit.fill(n, w),
                    Kit.fill(n, SCORCH),
                    Kit.fill(n, 0.6f * a));
            for (int i = 0; i < n - 1; i++) {
                // Kit.flat gets (1, 0, 0) as its second argument; side is d turned a quarter turn
                // in the horizontal plane, so d = (1, 0, 0) gives side = (0, 0, 1).
                Vec3 d = Kit.flat(pts[i + 1].subtract(pts[i]), new Vec3(1, 0, 0));
                Vec3 side = new Vec3(-d.z, 0, d.x);
                // s = -1 and s = +1 place one crust ridge 0.065 to each side of the segment.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 pa = pts[i].add(side.scale(s * 0.065));
                    Vec3 pb = pts[i + 1].add(side.scale(s * 0.065));
                    FxGeometry.ridgeSpan(fog, cam, pa, pb,
                            side.scale(0.04), side.scale(0.04),
                            new Vec3(0, 0.03, 0), new Vec3(0, 0.03, 0),
                            DARK, CRUST_SKIRT, 0.9f * a, 0.9f * a);
                }
            }
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin, 2.5)) return;

        float t = time(pt);
        float cool = cool(t);
        // The glow fades in over 2, faster than the fog's 3, and cooling lowers it through heat
        // instead of through a.
        float a = Kit.smooth(t / 2f) * fade
                * (held ? 1f : Kit.smooth((span - t) / 4f));
        if (a <= 0.01f) return;

        int core = FxGeometry.lerpColor(CORE, GLOW, cool);
        int glow = FxGeometry.lerpColor(GLOW, COOLED, cool);
        // heat falls from 1 to 0.45 at full cooling and scales every glow alpha below.
        float heat = 1f - 0.55f * cool;

        // the impact glow spreading under the cracks
        FxGeometry.disc(out, cam, origin.add(0, 0.01, 0), Kit.UP,
                1.9f * Kit.easeOut(t / 12f), 20, glow, glow,
                0.2f * a * heat, 0);

        for (int k = 0; k < layout.count(); k++) {
            Vec3[] pts = opened(k, t);
            if (pts == null) continue;
            int n = pts.length;
            float[] wide = new float[n];
            float[] thin = new float[n];
            float[] ga = new float[n];
            float[] ca = new float[n];
            Vec3[] lifted = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Dividing by 5 matches a six-node radial crack; a three-node connector only
                // reaches s = 0.4, so its wave phase spans less.
                double s = i / 5.0;
                // heat waves racing outward along the crack
                float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.35 - s * 4.0 + k);
                // Width halves toward the tip: with n = 6, node 5 gets taper 0.5.
                float taper = 1f - 0.5f * i / Math.max(1, n - 1);
                wide[i] = 0.075f * taper;
                thin[i] = 0.030f * taper;
                ga[i] = 0.6f * pulse * a * heat;
                ca[i] = 0.95f * pulse * a * heat;
                // The lifted copy raises the thin core band 0.015 so it sits over the wider glow
                // band.
                lifted[i] = pts[i].add(0, 0.015, 0);
            }
            Kit.groundBand(out, cam, pts, wide, Kit.fill(n, glow), ga);
            Kit.groundBand(out, cam, lifted, thin, Kit.fill(n, core), ca);
            Kit.beam(out, cam, left, up, lifted,
                    null, 0.12f, glow, 0.2f * a * heat, 0f, core, 0f);
        }

        // magma pools welling up at the start of a few cracks
        for (int p = 0; p < POOLS; p++) {
            // p = 0..3 gives k = 0, 2, 4, 6, so every pool sits on a radial crack.
            int k = (p * 2) % 9;
            Vec3[] pts = opened(k, t);
            if (pts == null) continue;
            // A pool swells over 4 after its crack starts opening, whatever that crack's opening
            // time.
            float grow = Kit.easeOut((t - layout.opensAt(k)) / 4f);
            // The radius is 0.09 plus 0.05 times a per-pool hash keyed p + 300, then scaled by
            // grow.
            float r = (0.09f + 0.05f * (float) Kit.hash(seed, p + 300)) * grow;
            FxGeometry.disc(out, cam, pts[0].add(0, 0.02, 0), Kit.UP, r, 10,
                    core, glow, 0.85f * a * heat, 0.1f * a);
        }
    }
}
