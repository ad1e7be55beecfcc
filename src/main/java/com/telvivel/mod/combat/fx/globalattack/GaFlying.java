/*
 * Draws the flying variant of a staged global attack: a side spiral at the source, a stream that
 * coils into the core, spinning funnels around the core, and wind arcs, hoops and whirls at the
 * ring and targets. The core and overcharge hooks share the spin phase and the funnel helper, and
 * overcharge turns the opposite way. Most target hooks draw only inside their own window of the
 * context time c.t: erupt 120–127, strike up to 128.5, impact 128–138, secondWave 123–131 and
 * residue 132–190. Colours come from the inherited palette p plus EDGE.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** Flying type: spiral release, a coiling stream into the core, spinning funnels
 *  around the core and wind arcs at the targets. */
final class GaFlying extends GaType {
    /**
     * Passed as the palette's fifth colour and also used directly as the edge or tip colour in
     * stream, overcharge and strike.
     */
    private static final int EDGE = 0xFF9C90E8;

    GaFlying() {
        super("flying", GaPalette.of(0xFFFFFFFF, 0xFFE4EAFF, 0xFF8E9EF0, 0xFF3A4878, EDGE),
            RigGestures.Reaction.SPIN, 1.06F, Route.FROM_CORE, 46, 154, 76, 96, 90,
            21, 20, 20, 10);
    }

    /** Side spiral: points swing sideways and upward from the source as the bloom opens. */
    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        // Skips building geometry that would be near-invisible.
        if (alpha <= 0.003) return;
        double k = ss(0, 1, s.bloomK);
        Vec3 u = GaShared.perp(s.dir);
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double f = i / 5.0;
            double th = f * Math.PI * 1.2 * k;
            // At k = 0 every point has th = 0, so rad = 1.5 and height 0, and the spiral is
            // collapsed to one point. At k = 1 the last point has th = 1.2π, giving rad ≈ −3.93
            // and height ≈ −1.18, so the strand swings across the source and curls back down.
            double rad = 3.0 * Math.cos(th) - 1.5;
            pts[i] = s.src.add(u.scale(rad)).add(0, Math.sin(th) * 2.0, 0);
        }
        GaShared.strand(c.add, c, pts, 0.40, 1.0, p.core(), p.hot(), 0.30 * alpha, 0.75 * alpha);
    }

    /** Stream position: the regular path up to u = 0.6, then a spiral around the giant
     *  that widens briefly, shrinks inward and finally blends into the core. */
    private Vec3 coil(GaCtx c, GaStream s, double u, Vec3 core) {
        // The coil starts from pathAt(0.6), so below 0.6 the regular path keeps the stream
        // continuous.
        if (u < 0.6) return s.pathAt(u);
        double w = (u - 0.6) / 0.4;
        Vec3 e = s.pathAt(0.6);
        double ex = e.x - c.giant.x, ez = e.z - c.giant.z;
        double re = Math.sqrt(ex * ex + ez * ez);
        // atan2(ex, ez) matches the sin for x and cos for z used below, so at w = 0 with r = re
        // the point lands on e horizontally.
        double a0 = Math.atan2(ex, ez);
        // r eases from re to 10 over the first 15% of w, then falls linearly to 0. For example, w
        // = 0.575 gives r = 10 × (1 − 0.5) = 5.
        double r = w < 0.15 ? lerp(re, 10.0, w / 0.15)
                            : 10.0 * (1.0 - (w - 0.15) / 0.85);   // shrinks to zero
        double a = a0 + w * Math.PI * 3.0;                    // one and a half turns
        Vec3 h = new Vec3(c.giant.x + r * Math.sin(a),
                          lerp(e.y, core.y, ss(0, 1, w)),
                          c.giant.z + r * Math.cos(a));
        // Over the last 20% of w the point blends fully into the core, so u = 1 ends exactly at
        // pathAt(1.0).
        return c.keepOut(h.lerp(core, ss(0.8, 1.0, w)));
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        Vec3 core = s.pathAt(1.0);
        final int n = 16;
        Vec3[] pts = new Vec3[n], edge = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Places 16 samples evenly between the tail and head parameters.
            double u = s.tailU + (s.headU - s.tailU) * i / (n - 1.0);
            pts[i] = coil(c, s, u, core);
            // The raised copy is drawn first, wider and fainter, as an edge glow under the main
            // strand.
            edge[i] = pts[i].add(0, 0.18 * c.lineScale, 0);
        }
        streamNodes(c.add, c, edge, 0.5, 0.25, p.glow(), EDGE, 0.45 * alpha, false);
        streamNodes(c.add, c, pts, 0.32, 0.16, p.core(), p.hot(), 0.85 * alpha, false);
        // streak rings travelling the coil
        for (int k = 0; k < 2; k++) {
            // The two rings sit half a loop apart and advance 0.05 per time unit after leaveAt.
            // With t − leaveAt = 4, f = 0.2 and 0.7.
            double f = (k / 2.0 + Math.max(0, c.t - s.leaveAt) * 0.05) % 1.0;
            // Clamping to n − 2 keeps pts[i + 1] valid. For f = 0.7, i = floor(10.5) = 10.
            int i = (int) Math.min(n - 2, Math.floor(f * (n - 1)));
            Vec3 tan = pts[i + 1].subtract(pts[i]);
            GaShared.hoop(c.add, c, pts[i], tan.lengthSqr() < 1e-8 ? GaShared.UP : tan.normalize(),
                0.55 * c.lineScale, 0.08, p.hot(), 0.70 * alpha * GaStream.tailFade(f), 8);
        }
    }

    /** Funnel phase: steady spin plus an extra ramp between t = 116 and t = 124. */
    private static double spin(double t) { return 0.3 * t + 0.3 * Math.max(0, Math.min(t, 124) - 116); }

    /**
     * The helix runs from 0.8·k.r behind the core to 0.8·k.r ahead along k.out. A full clench
     * squeezes both radii to 80%.
     */
    private void funnel(GaCtx c, GaCore k, double r0, double r1, double phase, double alpha, int color, int tip) {
        // radius squeezes inward as the core clenches
        double squeeze = lerp(1.0, 0.8, k.clench);
        Vec3[] pts = helix(k.c.subtract(k.out.scale(0.8 * k.r)), k.c.add(k.out.scale(0.8 * k.r)),
            r0 * k.r * squeeze, r1 * k.r * squeeze, 2.0, phase, 30);
        GaShared.strand(c.add, c, pts, 0.10 * k.full, 0.05 * k.full, color, tip, 0.65 * alpha, 0.85 * alpha);
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        // spin gives the phase, for example spin(120) = 36 + 1.2 = 37.2. Brightness is capped at
        // 1.
        double alpha = k.alpha, bright = Math.min(1.0, k.bright), ph = spin(k.t);
        // Three funnels 120° apart, each wide (1.2·k.r) at the rear and narrow (0.2·k.r) at the
        // front.
        for (int i = 0; i < k.n(3); i++)
            funnel(c, k, 1.2, 0.2, ph + Math.PI * 2 * i / 3.0, alpha * bright, p.core(), p.hot());
        for (int i = 0; i < k.n(3); i++) {
            // The hoops sit at −0.6, 0 and +0.6 of k.r along k.out. The middle one has radius
            // 1.3·k.r and the outer ones 1.05·k.r, all shrinking with clench.
            Vec3 at = k.c.add(k.out.scale((i - 1) * 0.6 * k.r));
            GaShared.hoop(c.add, c, at, k.out,
                (1.3 - 0.25 * Math.abs(i - 1)) * k.r * lerp(1.0, 0.8, k.clench),
                0.08 * k.full, p.glow(), 0.5 * alpha, 16);
        }
        GaShared.shell(c.add, c, k.c, k.out, 0.3 * k.r, 2, 8, p.hot(), p.hot(), 0.95 * alpha, 0.95 * alpha);
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        // The negative, 0.8-scaled phase turns these outer funnels against the core funnels.
        double ph = -spin(k.t) * 0.8;
        for (int i = 0; i < 2; i++)
            funnel(c, k, 2.0, 1.4, ph + Math.PI * i, 0.60 * k.alpha, p.glow(), EDGE);
        // The hoop normal is tilted toward k.u by a quarter, then renormalised.
        GaShared.hoop(c.add, c, k.c, k.out.add(k.u.scale(0.25)).normalize(),
            1.9 * k.r, 0.08 * k.full, EDGE, 0.45 * k.alpha, 16);
    }

    /** Wind arcs flung outward from the core, fading as they spread. */
    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120 || t > 127) return;
        double x = (t - 120) / 7.0;
        int n = dn(12, density);
        for (int i = 0; i < n; i++) {
            double yaw = Math.PI * 2 * i / n;
            // The radius eases from k.full out to 6.5 while alpha 0.8·(1 − x) reaches 0 at t =
            // 127.
            double r = lerp(k.full, 6.5, ss(0, 1, x));
            // i % 3 − 1 cycles −1, 0, 1, stacking the arcs in three height layers.
            double y = k.c.y + (i % 3 - 1) * 0.8 * k.full;
            FxGeometry.arc(c.add, c.cam, k.c.x, y, k.c.z, (float) yaw, -0.35f, 0.35f,
                (float) r, 0.45f, p.hot(), (float) (0.8 * (1 - x)), 6);
        }
    }

    /** Faint ring front plus a few small whirls riding on it. */
    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) return;
        ringFront(c.add, c, ring, t, c.yFloor() + 0.04, 0.6, p.core(), 0.50 * density, density < 1 ? 24 : 48);
        int streaks = density < 1 ? 3 : 6;
        for (int i = 0; i < streaks; i++) {
            // Evenly spaced azimuths offset by 20°; six streaks give 20, 80, 140 and so on.
            double az = 360.0 * i / streaks + 20;
            double r = ring.radius(az, t);
            // A NaN radius stops all remaining streaks, not just this one.
            if (Double.isNaN(r)) return;
            double a = 0.60 * ring.fade(r) * density;
            if (a <= 0.003) continue;
            Vec3 base = c.atAz(r, az, c.yFloor() + 0.2);
            Vec3[] pts = helix(base, base.add(0, 1.6, 0), 0.6, 0.2, 1.2, t * 0.4 + i, 8);
            GaShared.strand(c.add, c, pts, 0.12, 0.05, p.core(), p.hot(), a, a * 0.4);
        }
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t > 128.5) return;
        Vec3 h = GaShared.fromCore(c, tg, t);
        if (h == null) return;
        // Sampling half a time unit back, but not before 122, gives the travel direction h − b.
        // That direction is flattened to horizontal, with a radial fallback when it is missing or
        // zero.
        Vec3 b = GaShared.fromCore(c, tg, Math.max(122, t - 0.5));
        Vec3 d = b == null ? c.radialDir(tg.feet) : h.subtract(b);
        d = new Vec3(d.x, 0, d.z);
        d = d.lengthSqr() < 1e-8 ? c.radialDir(tg.feet) : d.normalize();
        double yaw = Math.atan2(-d.x, d.z);
        // The arc centre sits 1.2 behind the head, the same as the arc radius.
        Vec3 ctr = h.subtract(d.scale(1.2));
        FxGeometry.arc(c.add, c.cam, ctr.x, ctr.y, ctr.z, (float) yaw, -0.75f, 0.75f, 1.2f, 0.55f, p.glow(), 0.30f, 8);
        // Same arc as the glow pass, narrower and brighter, layered on top.
        FxGeometry.arc(c.add, c.cam, ctr.x, ctr.y, ctr.z, (float) yaw, -0.75f, 0.75f, 1.2f, 0.25f, p.hot(), 0.95f, 8);
        // trail back along the path from the core
        Vec3[] trail = GaShared.fromCoreBack(c, tg, t, 2.5, 6);
        if (trail != null) GaShared.strand(c.add, c, trail, 0.02, 0.12, EDGE, p.core(), 0.10, 0.50);
    }

    /** A rotating arc around the body and a widening tilted hoop. */
    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 138) return;
        double x = (t - 128) / 10.0;
        Vec3 ctr = tg.center().add(side);
        // For w = 0.6 and h = 1.8: max(0.6, 1.44) = 1.44, so r = 0.936 + 0.3 ≈ 1.24.
        double r = 0.65 * Math.max(tg.w, tg.h * 0.8) + 0.3;
        Vec3 rad = c.radialDir(tg.feet);
        // Adding tg.index staggers the start angle per target. The arc then turns 2 rad over the
        // window while its centre drops from +0.1·h to −0.1·h.
        double yaw = Math.atan2(rad.z, -rad.x) + tg.index;
        FxGeometry.arc(c.add, c.cam, ctr.x, ctr.y + 0.2 * tg.h * (0.5 - x), ctr.z, (float) (yaw + x * 2.0),
            -1.1f, 1.1f, (float) r, 0.18f, p.hot(), (float) (0.9 * (1 - x)), 8);
        GaShared.hoop(c.add, c, ctr, new Vec3(0.35, 1.0, -0.2).normalize(), r * (0.8 + 0.5 * x),
            0.10, p.core(), 0.6 * (1 - x) * density, 12);
    }

    /** Downdraft: a spiral descending from above onto the head. */
    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 123 || t > 131) return;
        // x reaches 1 at t = 128; fade then falls from 1 to 0 by t = 131.
        double x = clamp01((t - 123) / 5.0);
        double fade = t <= 128 ? 1 : 1 - (t - 128) / 3.0;
        Vec3 top = tg.top();
        // The base descends from 4.5 to 1.8 above the head. The spiral length base.y − top.y
        // always reaches the head, while its radius shrinks from 1.6 to 1.0.
        Vec3 base = top.add(0, 4.5 * (1 - 0.6 * x), 0);
        FxGeometry.spiralDir(c.add, c.cam, base.x, base.y, base.z, new Vec3(0, -1, 0),
            (float) (1.6 - 0.6 * x), (float) (base.y - top.y), 2.0f, (float) (t * 0.6), 0.14f,
            p.core(), (float) (0.75 * fade), 20, 1.0f);
    }

    /** Two small whirls rising beside the target and fading out. */
    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 132 || t > 190) return;
        double rf = resFade(t);
        for (int i = 0; i < dn(2, density); i++) {
            // The second whirl starts 5 units later. Over 40 units each whirl rises from 0.4 to
            // 2.4 and fades with 1 − x.
            double x = clamp01((t - 132 - i * 5) / 40.0);
            if (x <= 0) continue;
            Vec3 base = tg.feet.add((i == 0 ? 0.6 : -0.6) * tg.w, 0.4 + 2.0 * x, 0.2);
            Vec3[] pts = helix(base, base.add(0, 1.2, 0), 0.5 + 0.3 * x, 0.15,
                1.0, t * 0.3 + i * 2, 6);
            GaShared.strand(c.add, c, pts, 0.09, 0.03, p.core(), p.hot(), 0.6 * (1 - x) * rf, 0.2 * (1 - x) * rf);
        }
    }
}
