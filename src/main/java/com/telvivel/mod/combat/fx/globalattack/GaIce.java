/*
 * Renders a shard-themed global-attack effect by overriding GaType's per-phase hooks, each of
 * which adds geometry through c.add. The constructor hands GaType a palette, a FREEZE reaction and
 * a FROM_SKY route. facetDir is shared by core and erupt, so the burst shards leave along the same
 * directions the core's facets grew on. The later hooks gate themselves on c.t windows that
 * overlap: erupt 120–126, the sky lance 122–128.3, secondWave 125–138, impact 128–138 and residue
 * 128–200.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

final class GaIce extends GaType {
    private static final int AURORA_A = 0xFF6FE8D0;
    private static final int AURORA_B = 0xFF46B4E8;

    GaIce() {
        super(
            "ice",
            GaPalette.of(0xFFFFFFFF, 0xFFD4F6FF, 0xFF74C8EA, 0xFF1C4864),
            RigGestures.Reaction.FREEZE,
            1.08F,
            GaType.Route.FROM_SKY,
            42,
            110,
            76,
            64,
            48,
            8,
            30,
            15,
            16
        );
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double a) {
        // A near-zero alpha returns early, so no planes are submitted.
        if (a <= 0.003) return;
        // a splitting crystal: thin facet planes threading the source
        Vec3 side = GaShared.perp(s.dir).scale(3.0 * ss(0, 1, s.bloomK) + 0.6);
        // Three points sit on one line, one side-vector either side of s.src, so the planes are
        // centred on the source.
        Vec3[] pts = {s.src.subtract(side), s.src, s.src.add(side)};
        GaShared.soft(c.add, c, pts, 3.2, 3.2, AURORA_A, AURORA_B, 0.40 * a, 0.40 * a);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double a) {
        int n = 14;
        Vec3[] pts = s.points(n);
        double[] w = new double[n], w2 = new double[n];
        double[] ax = new double[n], ax2 = new double[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            // f is 0 at the first point and 1 at the last, stepping by 1/13 for n = 14.
            double f = i / (n - 1.0);
            // gentle frost shimmer along the stream
            double tw = 0.35 + 0.65 * Math.abs(Math.cos(2 * Math.PI * f * 1.5 + 0.2 * c.t
                + (s.seed % 5)));
            // tw stays within 0.35..1.0 because |cos| lies in 0..1. seed % 5 shifts the phase per
            // stream, and a negative seed yields a remainder down to -4 in Java.
            w[i] = lerp(1.6, 0.3, f) * tw * c.lineScale;
            w2[i] = w[i] * 1.6;
            col[i] = mix(AURORA_A, AURORA_B, f);
            ax[i] = 0.40 * a * GaStream.tailFade(f);
            ax2[i] = 0.16 * a * GaStream.tailFade(f);
        }
        // The wide, faint strand (1.6× width, alpha 0.16) is submitted before the narrow one
        // (alpha 0.40), so the core layers over it.
        GaShared.strandN(c.add, c, pts, w2, col, ax2);
        GaShared.strandN(c.add, c, pts, w, col, ax);
        for (int k = 0; k < 4; k++) {
            // The four glints start a quarter apart. Before leaveAt, the max pins the drift at 0,
            // so they sit at 0, 0.25, 0.5 and 0.75. After that they drift 0.03 per unit of c.t and
            // wrap with % 1.0, one lap about every 33.3 units.
            double f = (k / 4.0 + Math.max(0, c.t - s.leaveAt) * 0.03) % 1.0;
            GaShared.glint(c.add, c, s.at(f), 0.35, GaShared.UP, p.hot(), p.hot(),
                0.9 * a * GaStream.tailFade(f));
        }
    }

    /**
     * Returns the unit direction for facet i: twelve equal angle steps, with odd i nudged by 0.26
     * rad, plus an out-of-plane lift of 0.7·sin(1.7i). For i = 1 the angle is π/6 + 0.26 ≈ 0.78
     * rad and the lift is about 0.69. normalize keeps the length at 1 for the scale calls in core
     * and erupt.
     */
    private static Vec3 facetDir(GaCore k, int i) {
        // 12 facet directions around the core, alternately lifted out of plane
        double ang = 2 * Math.PI * i / 12.0 + (i % 2) * 0.26;
        double lift = Math.sin(i * 1.7) * 0.7;
        return k.inPlane(ang).add(k.out.scale(lift)).normalize();
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double s = k.alpha;
        double lit = Math.min(1, k.bright);
        // The apexes sit 0.6r either side of the centre along k.out. Both shards start at k.c, so
        // together they form one double point.
        Vec3 top = k.c.add(k.out.scale(0.6 * k.r));
        Vec3 bot = k.c.subtract(k.out.scale(0.6 * k.r));
        // two long pyramid shards, apex to apex, through the core
        int bright = mix(p.core(), p.hot(), k.clench);
        GaShared.shard(c.add, c, k.c, top, 0.32 * k.r, bright, p.hot(), 0.9 * s * lit);
        GaShared.shard(c.add, c, k.c, bot, 0.32 * k.r, bright, p.hot(), 0.9 * s * lit);
        // the facet shards bloom outward from within the sphere
        for (int i = 0; i < k.n(12); i++) {
            // Each facet's ss window starts 1.6 later and ends 1.0 later per index: 84..100 for
            // facet 0 and 92..105 for facet 5.
            double bud = ss(84 + 1.6 * i, 100 + 1.0 * i, k.t);
            if (bud <= 0.01) continue;
            // The length fraction (0.37·i) % 1 gives each facet its own value, for example 0.11
            // for i = 3. Full clench cuts the length to 0.65 of that.
            double len = lerp(0.4, 0.9, (i * 0.37) % 1) * k.r * bud
                * (1.0 - 0.35 * k.clench); // pull back in on clench
            Vec3 d = facetDir(k, i);
            Vec3 base = k.c.add(d.scale(0.2 * k.r));
            GaShared.shard(c.add, c, base, base.add(d.scale(len)), 0.10 * k.r,
                p.core(), p.hot(), 0.8 * s);
        }
        GaShared.hoop(c.add, c, k.c, k.out, 1.4 * k.r, 0.14 * k.full,
            p.glow(), 0.30 * s, 24);
        for (int i = 0; i < 4; i++) {
            double ang = k.t * 0.05 + i * Math.PI / 2;
            GaShared.glint(c.add, c, k.c.add(k.inPlane(ang).scale(1.15 * k.r))
                .add(k.out.scale(0.3 * Math.sin(ang * 2) * k.r)), 0.35, k.out,
                p.hot(), p.hot(), 0.8 * s * (0.5 + 0.5 * Math.sin(k.t * 0.4 + i)));
        }
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double s = k.alpha;
        // shards escaping outward from the shell
        for (int i = 0; i < 8; i++) {
            // Eight directions 45° apart, offset by 0.2 rad. Each shard starts at 0.85r and
            // reaches 0.7r further out, or 0.49r at full clench.
            Vec3 d = k.inPlane(2 * Math.PI * i / 8.0 + 0.2);
            Vec3 base = k.c.add(d.scale(0.85 * k.r));
            GaShared.shard(c.add, c, base, base.add(d.scale(0.7 * k.r * (1.0 - 0.3 * k.clench))),
                0.10 * k.r, p.core(), p.hot(), 0.75 * s);
        }
        GaShared.shell(c.add, c, k.c, k.out, Math.min(1.6 * k.r, c.shellCap(k.c)),
            3, 12, p.glow(), p.core(), 0.15 * s, 0.15 * s);
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double d) {
        double t = c.t;
        if (t < 120 || t > 126) return;
        double x = (t - 120) / 6.0;
        int n = dn(8, d);
        for (int i = 0; i < n; i++) {
            // Indices run through facets 0, 3, 6, 9 and repeat from i = 4. x maps the 120..126
            // window to 0..1.
            Vec3 dir = facetDir(k, (i * 3) % 12);
            // Bases travel out from 0.5 to 5.5 times k.full. The alpha 0.9·(1−x²) reaches 0 at x =
            // 1.
            Vec3 base = k.c.add(dir.scale(k.full * (0.5 + 5.0 * x)));
            GaShared.shard(c.add, c, base, base.add(dir.scale(1.1 * k.full)),
                0.13 * k.full, p.core(), p.hot(), 0.9 * (1.0 - x * x));
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing r, double d) {
        double t = c.t;
        if (!r.alive(t)) return;
        // The ring front sits 0.02 above the floor. A d below 1 halves the segment count from 48
        // to 24.
        ringFront(c.add, c, r, t, c.yFloor() + 0.02, 0.7, p.core(), 0.55 * d, d < 1 ? 24 : 48);
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double d) {
        double t = c.t;
        // a needle rising along its path first
        Vec3 r = rise(c, tg);
        if (r != null) {
            Vec3 prev = skyRiseAt(c, tg, t - 0.6);
            Vec3 dir = prev == null ? GaShared.UP : r.subtract(prev);
            // Falls back to straight up when there is no earlier sample or the two samples nearly
            // coincide (length² < 1e-6), so the needle is never built from a near-zero direction.
            dir = dir.lengthSqr() < 1e-6 ? GaShared.UP : dir.normalize();
            GaShared.shard(c.add, c, r.subtract(dir.scale(0.6)), r.add(dir.scale(0.6)),
                0.12, p.core(), p.hot(), 0.85 * (1.0 - ss(123, 124, t)));
        }
        // then the lance from the sky
        if (t < 122 || t > 128.3) return;
        // The clamp at 128 holds the lance head at its last point for the final 0.3 of the
        // 122..128.3 window.
        Vec3 h = GaShared.skyFall(c, tg, Math.min(t, 128), 26.0);
        if (h == null) return;
        GaShared.shard(c.add, c, h.add(0, 1.6, 0), h, 0.18, p.core(), p.hot(), 0.95);
        Vec3[] trail = {h.add(0, 5.0, 0), h.add(0, 3.6, 0), h.add(0, 2.4, 0), h.add(0, 1.4, 0)};
        GaShared.strand(c.add, c, trail, 0.04, 0.22, p.glow(), p.core(), 0.05, 0.6);
    }

    /**
     * Clamps the sample time to at least 120, so the heading sample in strike never reaches before
     * 120.
     */
    private static Vec3 skyRiseAt(GaCtx c, GaTarget tg, double t) {
        return GaShared.skyRise(c, tg, Math.max(120, t));
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double d, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 138) return;
        double x = (t - 128) / 10.0;
        Vec3 top = tg.top().add(side);
        for (int i = 0; i < dn(4, d); i++) {
            double ang = 2 * Math.PI * i / 4.0 + tg.index;
            // The vertical part goes from +0.4 at x = 0 to −1.2 at x = 1, so the shards tilt from
            // rising to falling. Meanwhile they move out from 0.4 to 2.8 and drop an extra 1.2·x².
            Vec3 dir = new Vec3(Math.cos(ang), 0.4 - 1.6 * x, Math.sin(ang)).normalize();
            Vec3 at = top.add(dir.scale(0.4 + 2.4 * x)).add(0, -1.2 * x * x, 0);
            GaShared.shard(c.add, c, at, at.add(dir.scale(0.45)), 0.08,
                p.core(), p.hot(), 0.9 * (1.0 - x));
        }
    }

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 125 || t > 138) return;
        double up = ss(125, 128, t);
        double fade = 1.0 - ss(132, 138, t);
        Vec3 f = tg.feet.add(0, 0.02, 0);
        GaShared.shard(c.add, c, f, f.add(0, 1.2 * tg.h * up, 0),
            0.25 * tg.w + 0.1, p.core(), p.hot(), 0.85 * fade);
        // The side offset is 0.45w+0.2 to the right. Each side shard leans a further 0.4 of that
        // offset outward and rises 0.5h on the right and 0.45h on the left.
        Vec3 r = GaShared.rightOf(c, tg).scale(0.45 * tg.w + 0.2);
        GaShared.shard(c.add, c, f.add(r), f.add(r).add(r.scale(0.4))
            .add(0, 0.5 * tg.h * up, 0), 0.12, p.core(), p.hot(), 0.8 * fade);
        GaShared.shard(c.add, c, f.subtract(r), f.subtract(r).subtract(r.scale(0.4))
            .add(0, 0.45 * tg.h * up, 0), 0.12, p.core(), p.hot(), 0.8 * fade);
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double d) {
        double t = c.t;
        if (t < 128 || t > 200) return;
        double rf = resFade(t);
        double melt = 1.0 - ss(150, 186, t);
        // ice shard stubs standing where it ended
        double grow = ss(128, 130, t);
        Vec3 radial = c.radialDir(tg.feet);
        for (int i = 0; i < dn(2, d); i++) {
            // Stub 0 stands outward along the radial direction at 0.7w+0.5, and stub 1 stands on
            // the opposite side at 0.6w+0.4.
            Vec3 base = tg.feet.add(radial.scale(i == 0 ? 0.7 * tg.w + 0.5 : -(0.6 * tg.w + 0.4)))
                .add(0, 0.02, 0);
            double h = 0.5 * grow * melt;
            // Stubs shorter than 0.03 are skipped. Width and alpha keep at least 0.3 and 0.4 of
            // their full values as melt falls.
            if (h > 0.03)
                GaShared.shard(c.add, c, base, base.add(0, h, 0),
                    0.14 * Math.max(0.3, melt), p.core(), p.hot(), 0.8 * Math.max(0.4, melt));
        }
        // a clinging frost halo
        if (t > 140) {
            for (int i = 0; i < 4; i++) {
                // After c.t 140, four glints circle at radius 0.6w+0.4, turning 0.03 rad per unit
                // of c.t and bobbing by 0.3. rf scales their pulse.
                double ang = 2 * Math.PI * i / 4.0 + t * 0.03;
                Vec3 at = tg.center().add(Math.cos(ang) * (0.6 * tg.w + 0.4),
                    0.3 * Math.sin(t * 0.07 + i), Math.sin(ang) * (0.6 * tg.w + 0.4));
                GaShared.glint(c.add, c, at, 0.30, GaShared.UP, p.hot(), p.hot(),
                    0.7 * rf * (0.5 + 0.5 * Math.sin(t * 0.5 + i * 2)));
            }
        }
    }
}
