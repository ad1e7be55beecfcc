/*
 * Renders a ring-and-sphere global-attack effect through GaType's per-phase hooks, with the
 * FROM_CORE route and SNAP reaction given in the constructor. hoopAxis is shared by core,
 * overcharge and erupt, so the burst rings use the same tilted axes as the orbit hoops, frozen at
 * t = 120. beat drives the pulse of the core's outer shell. The later hooks are gated on c.t:
 * strike until 128.5, erupt 120–126, secondWave 122–132 and residue 130–180, while impact draws
 * nothing.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

final class GaNormal extends GaType {
    GaNormal() {
        super(
            "normal",
            GaPalette.of(0xFFFFFFFF, 0xFFF4EEDA, 0xFFCFC5A6, 0xFF48422F),
            RigGestures.Reaction.SNAP,
            1.0F,
            GaType.Route.FROM_CORE,
            60,
            134,
            56,
            84,
            112,
            12,
            0,
            20,
            20
        );
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double a) {
        if (a <= 0.003) return;
        // an open hoop flaring at the source, facing along the stream
        double r = 2.6 * ss(0, 1, s.bloomK) + 0.4;
        GaShared.hoop(c.add, c, s.src, s.dir, r, Math.max(0.35, r * 0.18), p.hot(), 0.80 * a, 10);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double a) {
        // a wide glow ribbon under a narrow core ribbon
        streamRibbon(c.add, c, s, 16, 0.9099999999999999, 0.312, p.glow(), p.glow(), 0.25 * a, false);
        streamRibbon(c.add, c, s, 16, 0.35, 0.12, p.core(), p.core(), a, false);
        // small rings threading the stream
        for (int k = 0; k < 3; k++) {
            // Three rings start a third apart and hold still until leaveAt. They then drift 0.055
            // per unit of c.t, one lap taking about 18.2 units.
            double f = (k / 3.0 + Math.max(0, c.t - s.leaveAt) * 0.055) % 1.0;
            Vec3 at = s.at(f);
            GaShared.hoop(c.add, c, at, s.tangent(f), lerp(0.9, 0.3, f) * c.lineScale,
                    0.12, p.hot(), 0.7 * a * GaStream.tailFade(f), 10);
        }
    }

    /**
     * Builds a tilted hoop axis. Step i turns 60° in the plane plus 0.05 rad per unit t, and the
     * result mixes 0.85 in-plane with 0.5 along k.out before normalizing. Callers pass a negated
     * or scaled t to change the spin direction and rate.
     */
    private static Vec3 hoopAxis(GaCore k, int i, double t) {
        double ang = Math.toRadians(60.0 * i) + t * 0.05;
        return k.inPlane(ang).scale(0.85).add(k.out.scale(0.5)).normalize();
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double s = k.alpha;
        double lit = Math.min(1, k.bright);
        // the pure sphere
        GaShared.shell(c.add, c, k.c, k.out, k.r, 4, 10, p.core(), p.core(), 0.42 * s * lit, 0.42 * s * lit);
        GaShared.shell(c.add, c, k.c, k.out, 0.45 * k.r, 2, 8, p.hot(), p.hot(), 0.9 * s, 0.9 * s);
        // 3 thin orbit hoops; clench tightens them down onto the sphere
        double hr = lerp(1.35, 1.05, k.clench) * k.r;
        for (int i = 0; i < k.n(3); i++)
            GaShared.hoop(c.add, c, k.c, hoopAxis(k, i, k.t), hr, Math.max(0.06, 0.08 * k.full),
                p.hot(), 0.75 * s * lit, 16);
        // faint outer energy shell with a heart-beat pulse (clamped to cam)
        double beat = beat(k.t);
        // beat widens the outer shell by up to 6% and lifts its alpha from 0.7 to 1.0 of 0.18s.
        // shellCap bounds the radius from above.
        double outer = Math.min(1.6 * k.r * (1.0 + 0.06 * beat), c.shellCap(k.c));
        GaShared.shell(c.add, c, k.c, k.out, outer, 3, 10, p.glow(), p.core(),
            0.18 * s * (0.7 + 0.3 * beat), 0.18 * s);
    }

    /**
     * Two Gaussian bumps of width 0.05 sit at phases 0.08 and 0.22 of the cycle (ticks 2.88 and
     * 7.92), the second scaled by 0.6. At phase 0.08 the sum is about 1.0004, which the min clamps
     * to 1. A negative t gives a negative phase through Java's %.
     */
    private static double beat(double t) {
        // double-pulse "lub-dub" heart rhythm over a 36-tick cycle
        double ph = (t % 36) / 36.0;
        double lub = Math.exp(-Math.pow((ph - 0.08) / 0.05, 2));
        double dub = Math.exp(-Math.pow((ph - 0.22) / 0.05, 2)) * 0.6;
        return Math.min(1, lub + dub);
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double s = k.alpha;
        // a counter-spinning hoop set pushing against the shell
        for (int i = 0; i < 2; i++) {
            // An angle of −1.3t spins these axes the opposite way at 1.3 times the orbit hoops'
            // rate. Adding 0.6 of k.u tilts them further.
            Vec3 ax = hoopAxis(k, i, -k.t * 1.3).add(k.u.scale(0.6)).normalize();
            GaShared.hoop(c.add, c, k.c, ax, lerp(1.7, 1.3, k.clench) * k.r,
                Math.max(0.06, 0.07 * k.full), p.core(), 0.55 * s, 16);
        }
        GaShared.shell(c.add, c, k.c, k.out, Math.min(2.0 * k.r, c.shellCap(k.c)), 2, 12,
            p.glow(), p.core(), 0.12 * s, 0.12 * s);
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double d) {
        // the orb shatters: hoops blow outward as thinning rings
        double t = c.t;
        if (t < 120 || t > 126) return;
        double x = (t - 120) / 6.0;
        for (int i = 0; i < 2; i++) {
            // Both rings share one radius, capped at shellCap + 2, and that cap is never below
            // 0.5. Indices 0 and 2 at the fixed t = 120 give hoopAxis angles of 0° and 120°.
            double r = Math.min(lerp(1.35 * k.full, 6.0, ss(0, 1, x)),
                    Math.max(0.5, c.shellCap(k.c) + 2));
            GaShared.hoop(c.add, c, k.c, hoopAxis(k, i * 2, 120), r,
                0.18 + 0.2 * x, p.hot(), 0.7 * (1.0 - x) * d, 24);
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing r, double d) {
        // the carrier ring, with a trailing echo once it is under way
        double t = c.t;
        if (!r.alive(t)) return;
        ringFront(c.add, c, r, t, c.yFloor(), 0.9, p.hot(), 0.6 * d, 64);
        // From c.t 125, an echo ring trails 3 ticks behind, dimmer and with 48 segments instead of
        // 64.
        if (t >= 125) ringFront(c.add, c, r, t - 3, c.yFloor(), 0.7, p.core(), 0.3 * d, 48);
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double d) {
        // one hot spine from the core to the head
        double t = c.t;
        // A null head skips everything, while a null trail skips only the spine cylinder.
        if (t > 128.5) return;
        Vec3 h = GaShared.fromCore(c, tg, t);
        if (h == null) return;
        Vec3[] trail = GaShared.fromCoreTrail(c, tg, t, 0.28, 2);
        if (trail != null)
            FxGeometry.cylinder(c.add, c.cam, trail[0], h, 0.020f, 0.24f, 6, p.core(), p.hot(),
                0.10f, 0.75f);
        GaShared.shell(c.add, c, h, GaShared.UP, 0.35, 1, 6, p.hot(), p.hot(), 0.95, 0.95);
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double d, Vec3 side) {
        // no extra impact effect
    }

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        // a white-hot core column and a ground ring at the mark
        double t = c.t;
        if (t < 122 || t > 132) return;
        Vec3 h = GaShared.skyFall(c, tg, Math.min(t, 128), 24.0);
        if (h == null) return;
        // Fade stays 1 until 128, then falls linearly to 0 at 132, for example 0.5 at 130. The
        // skyFall time is clamped at 128, so the column holds its place while it fades.
        double fade = t <= 128 ? 1.0 : 1.0 - (t - 128) / 4.0;
        FxGeometry.cylinder(c.add, c.cam, h.add(0, 5.0, 0), h, 0f, 0.26f, 6,
            p.core(), p.hot(), (float) (0.10 * fade), (float) (0.9 * fade));
        FxGeometry.cylinder(c.add, c.cam, h.add(0, 4.0, 0), h, 0.15f, 0.70f, 6,
            p.glow(), p.core(), 0f, (float) (0.25 * fade));
        GaShared.hoop(c.add, c, h, GaShared.UP, 0.7, 0.15, p.hot(), 0.8 * fade, 8);
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double d) {
        double t = c.t;
        if (t < 130 || t > 180) return;
        double x = (t - 130) / 50.0;
        // expanding, thinning ground hoops, staggered by index
        for (int i = 0; i < dn(2, d); i++) {
            // Ring i starts 0.18 later in x, which is nine ticks for i = 1. Over its run it rises
            // by 1.5 and widens by 0.8 as its alpha falls to 0.
            double xi = clamp01(x - 0.18 * i);
            if (xi <= 0) continue;
            Vec3 at = tg.feet.add(0, 0.2 + 1.5 * xi + 0.25 * i, 0);
            GaShared.hoop(c.add, c, at, GaShared.UP, 0.5 * tg.w + 0.4 + 0.8 * xi, 0.12,
                p.core(), 0.5 * (1.0 - xi) * resFade(t), 10);
        }
    }
}
