package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** FAIRY — petals opening on the launch, glints and rolling petals along the stream, a haloed flower at the core,
 *  petal bolts on the strike, petal shards and twinkles on impact, a falling sparkle strand for the second wave and
 *  orbiting twinkles with drifting petals as residue. */
final class GaFairy extends GaType {
    private static final int PETAL = 0xFFFFB8D4;
    private static final int TWINKLE = 0xFFFFF6E0;

    GaFairy() { super("fairy",
        GaPalette.of(0xFFFFFAFD, 0xFFFFD2E8, 0xFFEE84B2, 0xFF52203A, PETAL, TWINKLE),
        RigGestures.Reaction.WOOZY, 1.1f, Route.FROM_CORE, 45, 115, 35, 44, 48, 15, 32, 11, 20); }

    /** THE BLOOM — five petals opening around the launch direction, growing with the bloom progress. */
    @Override public void bloom(GaCtx c, GaStream s, double k) {
        // Nearly-zero bloom weight draws nothing, avoiding invisible petals.
        if (k <= 0.003) return;
        double e = ss(0, 1, s.bloomK);
        Vec3 u = GaShared.perp(s.dir), v = s.dir.cross(u).normalize();
        for (int i = 0; i < 5; i++) {
            double ang = Math.PI * 2 * i / 5.0 + c.t * 0.020;
            Vec3 rad = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // The 0.30 offset keeps tips off the source even at zero bloom progress.
            Vec3 tip = s.src.add(rad.scale(2.6 * e + 0.30));
            petal(c.add, c, s.src, tip, u.scale(-Math.sin(ang)).add(v.scale(Math.cos(ang))),
                1.10 * e + 0.20, PETAL, p.hot(), 0.75 * k);
        }
    }

    /** THE HIT PATH — a faint ribbon along the stream; eight glint motes spiralling along it; two petals that roll
     *  in flight. */
    @Override public void stream(GaCtx c, GaStream s, double k) {
        streamRibbon(c.add, c, s, 10, 0.14, 0.08, p.glow(), PETAL, 0.40 * k, false);
        for (int i = 0; i < 8; i++) {
            double q = (i + 0.5) / 8.0;
            Vec3 at = s.at(q), t = s.tangent(q), u = GaShared.perp(t), v = t.cross(u).normalize();
            double ang = q * Math.PI * 4 + c.t * 0.30, r = 0.6 * c.lineScale;
            Vec3 gp = at.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
            GaShared.glint(c.add, c, gp, 0.35, t, TWINKLE, p.hot(),
                0.9 * k * GaStream.tailFade(q) * (0.55 + 0.45 * Math.sin(c.t * 0.7 + i * 1.9)));
        }
        for (int k2 = 0; k2 < 2; k2++) { // two petals travelling along the stream
            // The offset grows 0.03 per tick after the stream leaves and wraps with % 1.0, so each
            // petal loops back to the start; the two start 0.4 apart at q 0.3 and 0.7, and before
            // leaveAt they hold still.
            double q = (0.3 + 0.4 * k2 + Math.max(0.0, c.t - s.leaveAt) * 0.03) % 1.0;
            Vec3 at = s.at(q), t = s.tangent(q);
            Vec3 axis = GaShared.perp(t);
            Vec3 sh = GaShared.rotAxis(axis, t, c.t * 0.25 + k2); // the petal's facing rolls
            petal(c.add, c, at, at.add(sh.scale(0.40 * c.lineScale)), t, 0.20 * c.lineScale, PETAL,
                p.hot(), 0.75 * k * GaStream.tailFade(q));
        }
    }

    /** Raised petals around {@code k.c} (count from {@code k.n(5)}), closing upright as the core clenches, with
     *  shards between them and an optional halo. */
    private void flower(GaCtx c, GaCore k, double amp, double spin, double k2, boolean withHalo) {
        double clench = k.clench;
        int petals = k.n(5);
        for (int i = 0; i < petals; i++) {
            double ang = spin + Math.PI * 2 * i / petals + k.t * 0.010;
            // Petal lift is measured from the out axis: 80° lies nearly flat in the plane when
            // open, 25° stands nearly upright at full clench.
            double lift = Math.toRadians(lerp(80, 25, clench)); // flat → upright as it closes
            Vec3 tip = k.out.scale(Math.cos(lift)).add(k.inPlane(ang).scale(Math.sin(lift))).normalize();
            petal(c.add, c, k.c, k.c.add(tip.scale(1.0 * k.r * amp)),
                k.inPlane(ang + Math.PI / 2), 0.55 * k.r * amp, PETAL, p.hot(), 0.75 * k2);
            // a shard on the boundary between petals
            double boundary = ang + Math.PI / petals;
            // The small out component tilts shards off the plane; normalizing keeps their length
            // set only by the scale below.
            Vec3 sd = k.inPlane(boundary).add(k.out.scale(0.15)).normalize();
            GaShared.shard(c.add, c, k.c.add(sd.scale(0.20 * k.r)),
                k.c.add(sd.scale(1.2 * k.r * amp * (1 + 0.25 * clench))), 0.07 * k.r * amp, TWINKLE, p.hot(), 0.85 * k2);
        }
        if (withHalo) { // halo
            GaShared.shell(c.add, c, k.c, k.out, 0.35 * k.r, 2, 8, p.hot(), p.hot(), 0.95 * k2, 0.95 * k2);
        }
    }

    /** THE CORE — a haloed flower at the core, twinkling motes around it and a faint hoop. */
    @Override public void core(GaCtx c, GaCore k) {
        // Brightness is capped at 1 so an overbright core does not push alpha past the core's own
        // alpha.
        double ka = k.alpha * Math.min(1.0, k.bright);
        flower(c, k, 1.0, 0, ka, true);
        // twinkling motes circling the flower
        for (int i = 0; i < k.n(10); i++) {
            // Spacing divides by 10 regardless of k.n(10), so a smaller count leaves a gap rather
            // than respacing the motes.
            double a = Math.PI * 2 * i / 10.0 + k.t * 0.040;
            Vec3 m = k.c.add(k.inPlane(a).scale(lerp(1.1, 1.6, rnd(k.seed, 1400 + i)) * k.r))
                .add(k.out.scale(Math.sin(a * 3 + k.t * 0.100) * 0.3 * k.r));
            GaShared.glint(c.add, c, m, 0.35, k.out, TWINKLE, p.hot(),
                0.85 * k.alpha * (0.5 + 0.5 * Math.sin(k.t * 0.6 + i * 2.3)));
        }
        GaShared.hoop(c.add, c, k.c, k.out, 1.5 * k.r, 0.25 * k.full, p.glow(), 0.25 * k.alpha, 24);
    }

    /** OVERCHARGE — a second, larger flower turned by 36° without a halo. */
    @Override public void overcharge(GaCtx c, GaCore k) {
        // 36° is half the 72° gap of five petals, placing the larger flower between the core's
        // petals.
        flower(c, k, 1.3, Math.toRadians(36), 0.75 * k.alpha, false);
    }

    /** THE ERUPTION — petals burst outward from the core and sink as they fly. */
    @Override public void erupt(GaCtx c, GaCore k, double q) {
        double t = c.t;
        if (t < 120 || t > 128) return;
        // x runs 0..1 across the eight-tick window; the outward distance grows to 6.5 times full
        // and the drop is quadratic, 1.2 blocks at the end, while alpha falls to 0.
        double x = (t - 120) / 8.0;
        int n = dn(10, q);
        for (int i = 0; i < n; i++) {
            // The small upward add tilts every direction up before normalizing, so petals leave
            // slightly rising before the quadratic drop pulls them down.
            Vec3 d = k.inPlane(Math.PI * 2 * i / n).scale(0.9).add(k.out.scale(0.25)).add(0, 0.2, 0).normalize();
            Vec3 tip = k.c.add(d.scale(k.full * (1 + 5.5 * x))).add(0, -1.2 * x * x, 0);
            Vec3 shp = GaShared.rotAxis(d, GaShared.UP, t * 0.30 + i);
            petal(c.add, c, tip, tip.add(shp.scale(0.7 * k.full)), GaShared.UP,
                0.35 * k.full, PETAL, p.hot(), 0.85 * (1 - x));
        }
    }

    /** THE CARRIER — a petal-coloured ring front just above the floor. */
    @Override public void carrier(GaCtx c, GaRing g, double q) {
        double t = c.t;
        if (!g.alive(t)) return;
        ringFront(c.add, c, g, t, c.yFloor() + 0.03, 0.6, PETAL, 0.50 * q, q < 1 ? 24 : 48);
    }

    /** THE STRIKE — fluttering petals riding the curve from the core to the target, each with a short trailing
     *  strand. */
    @Override public void strike(GaCtx c, GaTarget g, double q) {
        double t = c.t;
        if (t < 122 || t > 128.5 || g.src == null) return;
        GaShared.solveP1(c, g);
        Vec3 p2 = GaShared.arrival(g, g.p1);
        double u = GaShared.fromCoreU(t);
        for (int j = 0; j < dn(3, q); j++) {
            // Each following petal trails 0.06 behind on the curve, clamped at 0 so early on the
            // trailing petals stack at the source instead of sampling before it.
            double uj = Math.max(0, u - 0.060 * j);
            Vec3 base = c.keepOut(GaShared.bez2(g.src, g.p1, p2, uj)); // a slight flutter rides the bezier
            Vec3 wobble = new Vec3(Math.sin(t * 0.9 + j * 2.1), Math.cos(t * 1.1 + j), Math.cos(t * 0.8 + j * 1.3))
                .scale(0.35 * (1 - uj));
            Vec3 at = base.add(wobble);
            Vec3 n = GaShared.bez2(g.src, g.p1, p2, Math.min(1, uj + 0.05)).subtract(base);
            // Near the end of the curve the look-ahead clamps to 1 and the difference can vanish,
            // so UP stands in to avoid normalizing a zero vector.
            n = n.lengthSqr() < 1e-8 ? GaShared.UP : n.normalize();
            petal(c.add, c, at, at.add(n.scale(0.6)), GaShared.rotAxis(GaShared.perp(n), n, t * 0.5 + j), 0.32,
                PETAL, p.hot(), 0.95);
            // a thin wake over the last few positions along the curve
            Vec3[] wake = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                // The wake samples three steps of 0.035 behind the petal, oldest first, so wake[3]
                // sits on the petal's own position; clamped at 0 like the petal itself.
                double w = Math.max(0, uj - 0.035 * (3 - i));
                // The wobble is blended in from 0 at the oldest point to full at the newest, so
                // the strand joins the petal's fluttering position.
                wake[i] = c.keepOut(GaShared.bez2(g.src, g.p1, p2, w)).add(wobble.scale(i / 3.0));
            }
            GaShared.strand(c.add, c, wake, 0.02, 0.14, p.glow(), PETAL, 0.10, 0.60);
        }
    }

    /** THE IMPACT (128–150) — four petal shards open out at the target's feet and fade; three twinkles circle the
     *  target until 140. */
    @Override public void impact(GaCtx c, GaTarget g, double q, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 150) return;
        double open = ss(128, 132, t);
        double fade = 1 - ss(140, 150, t);
        Vec3 base = g.feet.add(side).add(0, 0.04, 0);
        double len = (0.6 * g.w + 1.0) * open;
        for (int i = 0; i < dn(4, q); i++) {
            // 0.785 is about a quarter turn of π, setting the shards diagonally; adding the target
            // index turns each target's set differently.
            double a = Math.PI * 2 * i / 4.0 + 0.785 + g.index;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            // While the opening length is still tiny the shards are skipped rather than drawn as
            // near-zero slivers.
            if (len > 0.05) GaShared.shard(c.add, c, base.add(d.scale(0.15)), base.add(d.scale(len)),
                0.14, PETAL, TWINKLE, 0.85 * fade);
        }
        if (t < 140) { // twinkles circling the target
            for (int i = 0; i < 3; i++) {
                double a = Math.PI * 2 * i / 3.0 + t * 0.05;
                Vec3 tw = g.center().add(Math.cos(a) * (0.5 * g.w + 0.5), 0.4 * Math.sin(t * 0.3 + i), Math.sin(a) * (0.5 * g.w + 0.5));
                // Alpha drops linearly from 0.85 at t 128 to 0 at 140, matching the cutoff above.
                GaShared.glint(c.add, c, tw, 0.35, GaShared.UP, TWINKLE, p.hot(), 0.85 * (1 - (t - 128) / 12.0));
            }
        }
    }

    /** THE SECOND WAVE — a bright point falling from the sky onto the target with a sparkle strand trailing up and
     *  sideways, fading out over t 128–129. */
    @Override public void secondWave(GaCtx c, GaTarget g) {
        double t = c.t;
        if (t < 122 || t > 129) return;
        // Time is clamped at 128 so the point stays landed during the 128–129 fade instead of
        // falling further.
        Vec3 p = GaShared.skyFall(c, g, Math.min(t, 128), 18);
        if (p == null) return;
        // Fades linearly over one tick, e.g. t 128.5 gives 0.5, reaching 0 at 129 where the early
        // return takes over.
        double fade = t <= 128 ? 1 : 1 - (t - 128);
        // the trail leans along a fixed offset
        Vec3 wind = new Vec3(1.5, 0, 0.8);
        Vec3[] trail = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            double f = i / 7.0;
            // f runs 0..1 over the eight points, so the first point sits 4 blocks up and offset by
            // the full wind vector, and the last sits on the falling point.
            trail[i] = p.add(wind.scale(1 - f)).add(0, 4 * (1 - f), 0); // trailing back up
        }
        GaShared.strand(c.add, c, trail, 0.02, 0.18, PETAL, TWINKLE, 0.10 * fade, 0.80 * fade);
        // a bright dot at the falling point
        GaShared.glint(c.add, c, p, 0.35, GaShared.UP, TWINKLE, 0xFFFFFFFF, 0.95 * fade);
    }

    /** THE RESIDUE (134–205) — twinkles appearing one after another around the target, and petals drifting down
     *  and outward from above it. */
    @Override public void residue(GaCtx c, GaTarget g, double q) {
        double t = c.t;
        if (t < 134 || t > 205) return;
        double rf = resFade(t);
        // four twinkles, staggered by 6 ticks, each glowing for 24 ticks at a seeded spot around the body
        for (int i = 0; i < 4; i++) {
            // Twinkle i starts at 134 + 6i and lasts 24 ticks, so the last one ends at 182; the
            // sine envelope rises and falls back to zero over that window.
            double k2 = t - 134 - i * 6;
            if (k2 < 0 || k2 > 24) continue;
            double a = Math.PI * 2 * rnd(g.seed, 1500 + i);
            Vec3 tw = g.center().add(Math.cos(a) * (0.6 * g.w + 0.5), 0.5 * Math.sin(a * 2), Math.sin(a) * (0.6 * g.w + 0.5));
            GaShared.glint(c.add, c, tw, 0.30, GaShared.UP, TWINKLE, p.hot(),
                0.85 * rf * Math.sin(Math.PI * k2 / 24.0));
        }
        // a few petals sinking and spreading outward
        for (int i = 0; i < dn(2, q); i++) {
            // Petal i starts at 136 + 5i; it drops 0.035 per tick from half a block above the head
            // and spreads 0.02 per tick, with height floored at 0.05 so it rests just above the
            // feet.
            double k2 = t - 136 - i * 5;
            if (k2 < 0) continue;
            double a = Math.PI * 2 * rnd(g.seed, 1520 + i);
            Vec3 p2 = g.feet.add(Math.cos(a) * (0.4 + 0.02 * k2), Math.max(0.05, g.h + 0.5 - 0.035 * k2), Math.sin(a) * (0.4 + 0.02 * k2));
            Vec3 sh = new Vec3(Math.cos(k2 * 0.20 + i), 0.15, Math.sin(k2 * 0.20 + i)).normalize();
            petal(c.add, c, p2, p2.add(sh.scale(0.32)), GaShared.UP, 0.17, PETAL, p.hot(), 0.75 * rf);
        }
    }
}
