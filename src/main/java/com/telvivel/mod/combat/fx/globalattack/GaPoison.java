/*
 * Draws the poison variant of a staged attack effect through per-phase callbacks: bloom and stream
 * around each source stream, core and overcharge on the orb, erupt and carrier around it, and
 * strike, impact, secondWave and residue per target. Each timed callback reads c.t and returns
 * outside its own window, so the windows chain: erupt 120–127, secondWave 124–134, strike up to
 * 128.5, impact 128–150, then residue 150–215. Fume clouds go to the c.fogAfter layer and glowing
 * parts to c.add. The shared bubble helper gives every pulsing ring its size and alpha.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * POISON: a fuming green orb full of rising toxic bubbles; it drips sludge, sends a drooping streak at each
 * target, and leaves a bubbling pool with a rising wisp of fumes at the target's feet.
 */
final class GaPoison extends GaType {
    private static final int TOXIN = -4784292;
    private static final int FUME = -13365186;

    /**
     * Four-colour palette returned by basePalette, kept apart from the six-colour palette handed
     * to the superclass.
     */
    private final GaPalette base = GaPalette.of(TOXIN, -6668600, -6668600, -14940624);

    GaPoison() {
        super("poison",
                GaPalette.of(-266241, -1328902, -6668600, -14940624, TOXIN, FUME),
                RigGestures.Reaction.WOOZY, 0.92F, GaType.Route.FROM_CORE,
                57, 140, 56, 74, 32, 17, 30, 12, 32);
    }

    @Override public GaPalette basePalette() { return base; }

    /** Rising toxic bubble: {size, alpha}; it grows over the rise, then swells while fading as it pops. */
    private static double[] bubble(double t, double period, double offset) {
        // The phase wraps once per period and offset staggers bubbles. Example with period 9,
        // offset 3, t 5.5: ph is 8.5/9, about 0.944, past 0.85, so size is 1 + 0.094 * 2, about
        // 1.19, and alpha is 1 - 0.094/0.15, about 0.37.
        double ph = ((t + offset) % period) / period;          // 0..1 rise
        double size = ph < 0.85 ? ss(0.0, 0.85, ph) : 1.0 + (ph - 0.85) * 2.0;
        double alpha = ph < 0.85 ? 1.0 : 1.0 - (ph - 0.85) / 0.15;
        return new double[] {size, alpha};
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        // Skips drawing once the bloom is too faint to show.
        if (alpha <= 0.003) {
            return;
        }
        double k = ss(0.0, 1.0, s.bloomK);
        // a soft fume cloud around the source
        GaShared.soft(c.fogAfter, c,
                new Vec3[] {s.src.add(0, 1.5, 0), s.src, s.src.add(0, -1.5, 0)},
                1.0 + 4.0 * k, 0.8 + 3.0 * k, FUME, FUME, 0.45 * alpha, 0.35 * alpha);
        Vec3 u = GaShared.perp(s.dir);
        // u and v span the plane across the stream direction, so the bubbles sit around the source
        // rather than along its axis.
        Vec3 v = s.dir.cross(u).normalize();
        for (int i = 0; i < 3; i++) {
            // Offsets 0, 3 and 6 on a period of 9 pop the three bubbles a third of a cycle apart.
            double[] b = bubble(c.t, 9.0, i * 3.0);
            Vec3 at = s.src.add(u.scale(Math.cos(i * 2.1) * 1.8)).add(v.scale(Math.sin(i * 2.1) * 1.8));
            GaShared.hoop(c.add, c, at, s.dir, 0.4 + 0.9 * b[0], 0.18, TOXIN, 0.7 * alpha * b[1], 8);
        }
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        // a wide tube of fumes
        streamRibbon(c.fogAfter, c, s, 12, 1.7999999999999998, 0.6000000000000001, FUME, FUME, 0.25 * alpha, false);
        streamRibbon(c.fogAfter, c, s, 12, 1.2, 0.4, FUME, p.deep(), 0.5 * alpha, false);
        streamRibbon(c.add, c, s, 12, 0.3, 0.12, TOXIN, p.glow(), 0.25 * alpha, false);
        // rising toxic bubbles traveling along the tube
        for (int k = 0; k < 3; k++) {
            // Bubbles start at 0, 1/3 and 2/3 of the stream and advance 0.045 per time unit after
            // s.leaveAt, wrapping at 1. Example: 10 units after leaving, bubble 2 sits at (0.667 +
            // 0.45) % 1, about 0.117.
            double f = ((k / 3.0) + Math.max(0.0, c.t - s.leaveAt) * 0.045) % 1.0;
            double[] b = bubble(c.t, 10.0, k * 3.3);
            GaShared.hoop(c.add, c, s.at(f), s.tangent(f), (0.25 + 0.4 * b[0]) * c.lineScale,
                    0.08, TOXIN, 0.7 * alpha * b[1] * GaStream.tailFade(f), 8);
        }
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double A = k.alpha;
        double B = Math.min(1.0, k.bright);
        GaShared.shell(c.fogAfter, c, k.c, k.out, k.r, 4, 12, p.deep(), FUME, 0.85 * A, 0.85 * A);
        GaShared.rimShell(c.add, c, k.c, 1.05 * k.r, 2, 12, p.glow(), TOXIN, 0.35 * A * B);
        // rising bubbles on the surface, faster while clenching
        double period = k.clench > 0.0 ? 5.0 : 10.0;
        for (int i = 0; i < k.n(6); i++) {
            double[] b = bubble(k.t, period, i * 1.7);
            // Each direction mixes an in-plane heading with part of the outward axis and is
            // normalized, so the bubbles sit just outside the radius at 1.02 r.
            Vec3 d = k.inPlane(i * 1.05 + 0.3).scale(0.8).add(k.out.scale(Math.sin(i * 2.3) * 0.6)).normalize();
            Vec3 at = k.c.add(d.scale(k.r * 1.02));
            GaShared.hoop(c.add, c, at, d, 0.35 * k.r * b[0], 0.05 * k.full, TOXIN, 0.75 * A * b[1], 8);
        }
        // drips hanging under the orb
        for (int i = 0; i < k.n(4); i++) {
            double a = 2 * Math.PI * i / 4.0 + 0.4;
            Vec3 base = k.c.add(k.inPlane(a).scale(0.55 * k.r)).add(0, -0.85 * k.r, 0);
            // Drip length climbs from 0.25 to 0.6 of the radius at 0.05 per time unit and then
            // snaps back. The i * 0.3 term keeps the four drips out of step.
            double drip = 0.25 + 0.35 * ((k.t * 0.05 + i * 0.3) % 1.0);
            GaShared.shard(c.add, c, base, base.add(0, -drip * k.r, 0), 0.08 * k.r, p.glow(), TOXIN, 0.85 * A);
        }
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double A = k.alpha;
        double wob = 1.0 + 0.04 * Math.sin(k.t * 0.9);
        // The wobbling outer radius is capped by c.shellCap at the core centre.
        GaShared.shell(c.fogAfter, c, k.c, k.out,
                Math.min(1.3 * k.r * wob, c.shellCap(k.c)), 2, 12, FUME, p.deep(), 0.3 * A, 0.3 * A);
        double period = k.clench > 0.0 ? 4.0 : 8.0;
        for (int i = 0; i < 4; i++) {
            double[] b = bubble(k.t, period, i * 2.1 + 0.9);
            Vec3 d = k.inPlane(i * 1.57 + 0.8).scale(0.6).add(k.out.scale(0.7)).normalize();
            GaShared.hoop(c.add, c, k.c.add(d.scale(1.3 * k.r)), d, 0.3 * k.r * b[0], 0.05 * k.full, TOXIN, 0.65 * A * b[1], 8);
        }
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120.0 || t > 127.0) {
            return;
        }
        // x runs from 0 to 1 across the seven-unit window, so shards travel outward from 0.8 to
        // 2.3 of k.full and their alpha 0.9 * (1 - x) reaches zero at t 127.
        double x = (t - 120.0) / 7.0;
        int n = dn(10, density);
        for (int i = 0; i < n; i++) {
            // Odd-indexed shards tilt further out of the plane, at 0.5 against 0.2, before
            // normalizing.
            Vec3 d = k.inPlane(2 * Math.PI * i / n).scale(0.85).add(k.out.scale(0.2 + 0.3 * (i % 2))).normalize();
            Vec3 base = k.c.add(d.scale(k.full * (0.8 + 1.5 * x)));
            GaShared.shard(c.add, c, base, base.add(d.scale(k.full * (0.6 + 1.6 * ss(0.0, 0.4, x)))),
                    0.14 * k.full, p.glow(), TOXIN, 0.9 * (1 - x));
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        // Draws a fixed ring scaled only by density. The ring argument is not read.
        daisRing(c.add, c, 122.0, 5.5, 2.0, 12.5, 0.9, TOXIN, 0.55 * density, 32);
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        // Strike ends at 128.5, half a unit after impact starts at 128, so the head and the splash
        // overlap briefly.
        if (t > 128.5) {
            return;
        }
        Vec3 h = GaShared.fromCore(c, tg, t);
        // With no head position for this target and time, neither streak nor head is drawn.
        if (h == null) {
            return;
        }
        // a drooping drip streak behind the head
        Vec3[] drip = GaShared.fromCoreBack(c, tg, t, 2.6, 6);
        if (drip != null) {
            for (int i = 0; i < drip.length; i++) {
                // Drops the first point 0.15 and each later one less, down to 0 at the sixth,
                // giving the trail its droop.
                drip[i] = drip[i].add(0, -0.15 * (1 - i / 5.0), 0);
            }
            GaShared.strand(c.add, c, drip, 0.04, 0.22, p.glow(), TOXIN, 0.2, 0.75);
        }
        GaShared.shell(c.add, c, h, GaShared.UP, 0.3, 2, 6, p.glow(), TOXIN, 0.9, 0.95);
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        // a brief burst of short acid spikes around his feet, then popping bubbles spreading outward
        double t = c.t;
        if (t < 128.0 || t > 150.0) {
            return;
        }
        // x reaches 1 at t 136, so spikes show only before then. sin(PI * x) raises them and sinks
        // them back to zero length.
        double x = clamp01((t - 128.0) / 8.0);
        Vec3 at = tg.feet.add(side).add(0, 0.05, 0);
        // short acid spikes rising and sinking back
        if (x < 1.0) {
            for (int i = 0; i < dn(6, density); i++) {
                // Adding tg.index turns each target's spike pattern to a different angle.
                double a = 2 * Math.PI * i / 6.0 + tg.index;
                Vec3 d = new Vec3(Math.cos(a) * 0.7, 1.0, Math.sin(a) * 0.7).normalize();
                Vec3 base = at.add(Math.cos(a) * (0.5 * tg.w + 0.2), 0, Math.sin(a) * (0.5 * tg.w + 0.2));
                double spike = (0.5 + 0.6 * tg.h) * Math.sin(Math.PI * x);
                GaShared.spike(c.add, c, base, base.add(d.scale(spike)), 0.1, p.glow(), TOXIN, 0.85 * (1 - x));
            }
        }
        // popping bubbles drifting outward and fading
        double y = clamp01((t - 128.0) / 22.0);
        // Over 22 units the bubbles drift from 0.4 to 1.3 target widths out and fade to zero at t
        // 150, when residue takes over.
        for (int i = 0; i < dn(3, density); i++) {
            double[] b = bubble(t, 7.0, i * 2.4);
            double a = 2 * Math.PI * i / 3.0 + 0.6;
            Vec3 rim = at.add(Math.cos(a) * (0.4 + 0.9 * y) * tg.w, 0, Math.sin(a) * (0.4 + 0.9 * y) * tg.w);
            GaShared.hoop(c.add, c, rim.add(0, 0.15 * b[0], 0), GaShared.UP, 0.12 + 0.25 * b[0], 0.06, TOXIN, 0.7 * b[1] * (1 - y), 8);
        }
    }

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        // a pillar rising around his body, dripping from its top
        double t = c.t;
        if (t < 124.0 || t > 134.0) {
            return;
        }
        // The pillar grows over 124–128 and fades over 130–134. Between 128 and 130 it stays full.
        double up = ss(124.0, 128.0, t);
        double fade = 1.0 - ss(130.0, 134.0, t);
        // a green pillar growing up off his feet
        Vec3 f = tg.feet.add(0, 0.02, 0);
        Vec3 top = f.add(0, (tg.h + 1.2) * up, 0);
        double r = 0.4 * tg.w + 0.25;
        FxGeometry.cylinder(c.add, c.cam, f, top, (float) r, (float) (r * 0.6), 8,
                p.glow(), TOXIN, (float) (0.55 * fade), (float) (0.8 * fade));
        // drips off the top that lengthen downward
        for (int i = 0; i < 4; i++) {
            double a = 2 * Math.PI * i / 4.0 + 0.3;
            Vec3 base = top.add(Math.cos(a) * r * 0.8, -0.1, Math.sin(a) * r * 0.8);
            // Drip length grows linearly from 0.5 at t 124 to 0.9 at t 134.
            GaShared.shard(c.add, c, base, base.add(0, -0.5 - 0.4 * (t - 124.0) / 10.0, 0), 0.07, p.glow(), TOXIN, 0.8 * fade);
        }
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 150.0 || t > 215.0) {
            return;
        }
        // Every residue alpha is scaled by resFade, so the pool and the wisp fade together.
        double rf = resFade(t);
        Vec3 at = tg.feet.add(0, 0.05, 0);
        // a toxic pool at his feet: small low bubbles popping
        for (int i = 0; i < dn(3, density); i++) {
            double[] b = bubble(t, 11.0, i * 3.7);
            double a = 2 * Math.PI * i / 3.0 + 1.1;
            Vec3 ringPoint = at.add(Math.cos(a) * 0.9 * tg.w, 0.1 * b[0], Math.sin(a) * 0.9 * tg.w);
            GaShared.hoop(c.add, c, ringPoint, GaShared.UP, 0.1 + 0.22 * b[0], 0.05, TOXIN, 0.6 * b[1] * rf, 8);
        }
        // a rising, swaying wisp of fumes that lengthens with age
        double age = t - 150.0;
        Vec3[] wisp = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // The five points run from f 0 to 1. Height rises from 0.3 to 1.1 + 0.03 * age, so at
            // age 60 the top sits 2.9 above the feet. Sideways sway uses sin and cos of t at
            // different rates, so the wisp curls instead of swinging flat.
            double f = i / 4.0;
            wisp[i] = at.add(0.3 * Math.sin(t * 0.06 + f * 3.0), 0.3 + (0.8 + 0.03 * age) * f,
                    0.3 * Math.cos(t * 0.05 + f * 2.0));
        }
        GaShared.soft(c.fogAfter, c, wisp, 0.5, 1.0, FUME, FUME, 0.45 * rf * density, 0.0);
    }
}
