/*
 * Draws the grass variant of a global attack as timed visual layers. These are seed tufts blooming
 * at each stream source, a thorn-studded ribbon along each stream, and a core that first splits
 * and then opens into petals and thorns. On each target there are a ground vine, thorns, falling
 * spikes and drifting residue. Each override reads the shared clock (g.t or k.t) and returns early
 * outside its own window, so layers switch on and off by time alone. Shapes come from GaShared
 * primitives and inherited helpers, drawn mostly into g.add with the palette p set in the
 * constructor, and pappus is the tuft shape that bloom and stream share.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * Grass global attack: dandelion seed tufts, petals and thorn shards. The THORN color is used
 * for the thorn shafts, with hot tips.
 */
final class GaGrass extends GaType {

    /**
     * Passed both as the palette's fifth colour and directly as the start colour of the thorn
     * shards in core, overcharge and impact.
     */
    private static final int THORN = 0xFF2E5E22;

    /**
     * Registers the type as grass with its palette, a SNAP rig reaction and the numeric settings
     * GaType takes.
     */
    GaGrass() {
        super("grass",
                GaPalette.of(0xFFF2FFD8, 0xFF8FE06A, 0xFF3F9E3F, 0xFF103C18, THORN),
                RigGestures.Reaction.SNAP, 1.04f,
                Route.FROM_GROUND, 50, 107, 56, 80, 32, 11, 35, 16, 8);
    }

    /** A parachute: a petalwhite tuft over a silk string. */
    private void pappus(GaCtx g, Vec3 at, Vec3 y, double s, double a) {
        // Normalizing first makes s the true stem length whatever y's magnitude; the two barbs
        // start at the stem tip and end 0.35·s further up and 0.45·s to either side, at 0.8 of the
        // stem's alpha.
        Vec3 up = y.normalize();
        Vec3 rt = GaShared.perp(up);
        Vec3 tip = at.add(up.scale(s));
        GaShared.spike(g.add, g, at, tip, s * 0.06, p.core(), p.hot(), a);
        Vec3 f = tip.add(up.scale(s * 0.35));
        GaShared.spike(g.add, g, tip, f.add(rt.scale(s * 0.45)), s * 0.05, p.hot(), p.hot(), a * 0.8);
        GaShared.spike(g.add, g, tip, f.subtract(rt.scale(s * 0.45)), s * 0.05, p.hot(), p.hot(), a * 0.8);
    }

    @Override
    public void bloom(GaCtx g, GaStream s, double a) {
        // Skips all drawing once alpha is essentially zero.
        if (a <= 0.003) return;
        // a1 and a2 are an orthonormal pair across the stream direction, so the five tufts sit on
        // a circle around the source in the plane across the stream.
        Vec3 a1 = GaShared.perp(s.dir), a2 = s.dir.cross(a1).normalize();
        int n = 5;
        for (int i = 0; i < n; i++) {
            double av = Math.PI * 2 * i / n + 0.3;
            // The circle shrinks as bloomK rises: its radius is 3.3 when ss returns 0 and 0.5 when
            // it returns 1.
            double rr = 2.8 * (1 - ss(0, 1, s.bloomK)) + 0.5;
            Vec3 at = s.src.add(a1.scale(Math.cos(av) * rr)).add(a2.scale(Math.sin(av) * rr));
            // Each tuft leans 0.3 outward along a1 from straight up.
            pappus(g, at, GaShared.UP.add(a1.scale(Math.cos(av) * 0.3)), 1.6, a);
        }
    }

    @Override
    public void stream(GaCtx g, GaStream s, double a) {
        // A faint wide glow ribbon lies under a narrower core ribbon drawn at full alpha.
        streamRibbon(g.add, g, s, 14, 0.5720000000000001, 0.44, p.glow(), p.glow(), 0.2 * a, false);
        streamRibbon(g.add, g, s, 14, 0.22, 0.2, p.core(), p.core(), a, false);
        int n = 6;
        for (int i = 0; i < n; i++) {
            // The six thorns sit at the centres of equal segments: f = 1/12, 3/12, … 11/12.
            double f = (i + 0.5) / n;
            Vec3 at = s.at(f), tn = s.tangent(f);
            // Flipping the sign on odd indices makes the thorns point left and right in turn.
            Vec3 side = GaShared.perp(tn).scale(i % 2 == 0 ? 1 : -1);
            // Each thorn points mostly sideways (0.84) with a forward lean (0.55) along the
            // tangent.
            Vec3 dir = tn.scale(0.55).add(side.scale(0.84)).normalize();
            double len = (0.5 * 1.1) * g.lineScale;
            GaShared.spike(g.add, g, at, at.add(dir.scale(len)), len * 0.18, p.core(), p.hot(), a * GaStream.tailFade(f));
            // Runs back from the thorn tip to 35% of its length, overlaying a glow on the outer
            // part of the thorn.
            GaShared.spike(g.add, g, at.add(dir.scale(len)), at.add(dir.scale(len * 0.35)), len * 0.12, p.glow(), p.core(), 0.6 * a * GaStream.tailFade(f));
        }
        for (int i = 0; i < 4; i++) {
            // The four tufts start at 0, 0.25, 0.5 and 0.75 and drift forward 0.04 per time unit
            // after leaveAt, wrapping with % 1.0. For example, 5 units after leaving, the first
            // tuft is at f = 0.2.
            double f = ((i / 4.0) + Math.max(0, g.t - s.leaveAt) * 0.04) % 1.0;
            Vec3 at = s.at(f);
            pappus(g, at, GaShared.UP.add(s.tangent(f).scale(-0.4)), 0.5 * g.lineScale, a * GaStream.tailFade(f));
        }
    }

    @Override
    public void core(GaCtx g, GaCore k) {
        double A = k.alpha, B = Math.min(1, k.bright);
        double t = k.t;
        // Before t 96 the core is a closed seed of two shards along the out axis, and a wavy crack
        // line fades in between t 88 and 96.
        if (t < 96) {
            double crack = ss(88, 96, t);
            Vec3 a = k.c.subtract(k.out.scale(0.75 * k.r)), b = k.c.add(k.out.scale(0.75 * k.r));
            GaShared.shard(g.add, g, k.c, b, 0.45 * k.r, p.core(), p.core(), 0.85 * A);
            GaShared.shard(g.add, g, k.c, a, 0.45 * k.r, p.deep(), p.glow(), 0.85 * A);
            if (crack > 0) {
                Vec3[] line = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    double f = i / 4.0;
                    // Five points from a to b, pushed along k.u by a sine whose phase comes from
                    // the seed, so each core's crack differs.
                    line[i] = a.lerp(b, f).add(k.u.scale(0.46 * k.r * Math.sin(f * 7 + k.seed)));
                }
                GaShared.strand(g.add, g, line, 0.04 * k.full, 0.04 * k.full, p.hot(), p.hot(), crack * A, crack * A);
            }
            return;
        }
        // From t 96 the core opens, and open rises from 0 at t 96 to 1 at t 112.
        double open = ss(96, 112, t);
        // The petal angle from the out axis goes from 10 to 75 degrees while opening, then is
        // pulled toward 42 by clench. For example, open 1 and clench 0.5 give 58.5 degrees.
        double petAng = lerp(lerp(10, 75, open), 42, k.clench);
        double thetaP = Math.toRadians(petAng);
        int pN = k.n(8);
        for (int i = 0; i < pN; i++) {
            double a = Math.PI * 2 * i / pN + t * 0.01;
            Vec3 dir = k.out.scale(Math.cos(thetaP)).add(k.inPlane(a).scale(Math.sin(thetaP))).normalize();
            petal(g.add, g, k.c, k.c.add(dir.scale(0.9 * k.r)), k.inPlane(a + Math.PI / 2), 0.45 * k.r, p.hot(), p.core(), 0.75 * A * B);
        }
        // Thorn length grows from 30% to 100% with opening and up to 30% more with clench, so at
        // open 1 and clench 0 it is 0.7·r.
        double tLen = 0.7 * k.r * (1 + 0.3 * k.clench) * (0.3 + 0.7 * open);
        int sN = k.n(10);
        for (int i = 0; i < sN; i++) {
            // Angles are spaced for ten thorns even when k.n(10) returns another count.
            double a = Math.PI * 2 * (i + 0.5) / 10.0 + t * 0.01;
            // Even thorns tilt toward out and odd ones away from it.
            double tilt = i % 2 == 0 ? 0.35 : -0.2;
            Vec3 dir = k.inPlane(a).add(k.out.scale(tilt)).normalize();
            GaShared.shard(g.add, g, k.c.add(dir.scale(0.25 * k.r)), k.c.add(dir.scale(0.25 * k.r + tLen)), 0.07 * k.r, THORN, p.hot(), 0.9 * A);
        }
        // A coil around the out axis, from 0.5·r behind the centre to 0.55·r in front, that turns
        // with t.
        Vec3[] coil = helix(k.c.subtract(k.out.scale(0.5 * k.r)), k.c.add(k.out.scale(0.55 * k.r)), 0.62 * k.r, 0.5 * k.r, 2.0, t * 0.05, 16);
        GaShared.strand(g.add, g, coil, 0.09 * k.full, 0.06 * k.full, p.glow(), p.core(), 0.7 * A, 0.7 * A);
        GaShared.shell(g.add, g, k.c, k.out, 0.5 * k.r, 2, 8, p.core(), p.hot(), 0.7 * A * B, 0.8 * A * B);
    }

    @Override
    public void overcharge(GaCtx g, GaCore k) {
        // Shows only after the core has started opening.
        if (k.t < 96) return;
        double A = k.alpha;
        double open = ss(96, 112, k.t);
        double petAng = lerp(lerp(20, 82, open), 50, k.clench);
        double thetaP = Math.toRadians(petAng);
        int pN = 8;
        for (int i = 0; i < pN; i++) {
            // Offset by half a step and turning the opposite way to the core petals, so these
            // larger petals fall between them.
            double a = Math.PI * 2 * (i + 0.5) / pN - k.t * 0.008;
            Vec3 dir = k.out.scale(Math.cos(thetaP)).add(k.inPlane(a).scale(Math.sin(thetaP))).normalize();
            petal(g.add, g, k.c, k.c.add(dir.scale(1.25 * k.r)), k.inPlane(a + Math.PI / 2), 0.5 * k.r, p.core(), p.glow(), 0.55 * A);
            Vec3 td = k.inPlane(a + 0.2).add(k.out.scale(0.15)).normalize();
            // Thorn reach grows from nothing at open 0 to 0.8·r at open 1, times up to 1.3 with
            // clench.
            GaShared.shard(g.add, g, k.c.add(td.scale(0.4 * k.r)), k.c.add(td.scale((0.4 + 0.8 * open * (1 + 0.3 * k.clench)) * k.r)), 0.07 * k.r, THORN, p.hot(), 0.85 * A);
        }
    }

    @Override
    public void erupt(GaCtx g, GaCore k, double s) {
        double t = g.t;
        // Seeds fly from t 120 to 123.5, and x clamps to 1 after t 123, so they rest at their
        // landing spots for the last half unit.
        if (t < 120 || t > 123.5) return;
        double x = clamp01((t - 120) / 3.0);
        int files = dn(12, s);
        for (int i = 0; i < files; i++) {
            double az = 360.0 * i / files + 13;
            double r = 3.0 + 5.0 * rnd(k.seed, 80 + i);
            Vec3 land = g.atAz(r, az, g.yAltar());
            // Lifting the curve's midpoint by 2 gives each seed an arc from the core to its
            // landing point.
            Vec3 ctl = k.c.lerp(land, 0.5).add(0, 2.0, 0);
            Vec3 at = GaShared.bez2(k.c, ctl, land, x);
            // The shard spans from 0.12 back along the curve up to the head and fades to half
            // alpha as x reaches 1.
            Vec3 prev = GaShared.bez2(k.c, ctl, land, Math.max(0, x - 0.12));
            GaShared.shard(g.add, g, prev, at, 0.12, p.deep(), p.core(), 0.9 * (1 - 0.5 * x));
        }
    }

    @Override
    public void carrier(GaCtx g, GaRing r, double s) {
        daisRing(g.add, g, 122, 5.0, 1.5, 12.5, 0.8, p.core(), 0.6 * s, 32);
        GaShared.nexusFlare(g, p.core(), s);
    }

    @Override
    public void strike(GaCtx g, GaTarget t, double s) {
        double now = g.t;
        if (now < 122 || now > 136) return;
        // The vine grows until t 128, then holds its reach and fades out over t 130 to 136.
        double reach = GaShared.groundHead(g, t, Math.min(now, 128));
        // A negative reach means there is no ground path to draw this frame.
        if (reach < 0) return;
        double fade = 1 - ss(130, 136, now);
        int n = 10;
        Vec3[] pts = new Vec3[n];
        // Ten evenly spaced points along the reached path, lifted just above the ground.
        for (int i = 0; i < n; i++) pts[i] = GaShared.ground(g, t, reach * i / (n - 1.0)).add(0, 0.012, 0);
        GaShared.strand(g.add, g, pts, 0.24, 0.32, p.glow(), p.core(), 0.55 * fade, 0.95 * fade);
        // Only while the vine is still growing, a spike at its head points radially.
        if (now < 128) {
            Vec3 head = pts[n - 1];
            Vec3 rd = g.radialDir(t.feet);
            GaShared.spike(g.add, g, head, head.add(rd.scale(0.6)).add(0, 0.05, 0), 0.12, p.core(), p.hot(), 0.9);
        }
    }

    @Override
    public void impact(GaCtx g, GaTarget t, double s, Vec3 R) {
        double now = g.t;
        if (now < 128 || now > 176) return;
        // The thorns rise over t 128 to 131 to 0.6 of the target's height and shrink over t 150 to
        // 176; shards under 0.05 high are skipped.
        double rise = ss(128, 131, now);
        double decay = 1 - ss(150, 176, now);
        double hh = 0.6 * t.h * rise * decay;
        int n = dn(4, s);
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n + t.index * 0.7;
            Vec3 in = t.feet.add(R).add(Math.cos(a) * (0.55 * t.w + 0.25), 0.02, Math.sin(a) * (0.55 * t.w + 0.25));
            Vec3 out = in.add(Math.cos(a) * 0.25, hh, Math.sin(a) * 0.25);
            if (hh > 0.05)
                GaShared.shard(g.add, g, in, out, 0.12 + 0.05 * t.w, THORN, p.hot(), 0.9 * Math.max(0.3, decay));
        }
        if (now < 150) {
            // The coil climbs to 0.85 of the height over 8 units and fades over t 140 to 150.
            double td = clamp01((now - 128) / 8.0);
            double fade = 1 - ss(140, 150, now);
            Vec3 base = t.feet.add(R).add(0, 0.05, 0), top = t.feet.add(R).add(0, 0.85 * t.h * td, 0);
            Vec3[] coil = helix(base, top, 0.55 * t.w + 0.15, 0.4 * t.w + 0.1, 1.5 * td, t.index, 8);
            GaShared.strand(g.add, g, coil, 0.12, 0.08, p.glow(), p.core(), 0.8 * fade, 0.8 * fade);
            int pl = dn(4, s);
            for (int i = 0; i < pl; i++) {
                // Angles divide by 4 whatever pl is, so a lower count leaves gaps in the ring.
                double pa = Math.PI * 2 * i / 4 + 0.4;
                double rr = clamp01((now - 128) / 16.0);
                // Petals spread out to a radius of 2.6 and drop by 1.5·rr², so they fall faster as
                // they go.
                Vec3 at = t.center().add(Math.cos(pa) * (0.4 + 2.2 * rr), 0.3 * t.h - 1.5 * rr * rr, Math.sin(pa) * (0.4 + 2.2 * rr));
                Vec3 d = new Vec3(Math.cos(pa + now * 0.2), 0.3, Math.sin(pa + now * 0.2));
                petal(g.add, g, at, at.add(d.normalize().scale(0.35)), GaShared.UP, 0.18, p.core(), p.hot(), 0.8 * (1 - rr));
            }
        }
    }

    @Override
    public void secondWave(GaCtx g, GaTarget t) {
        double now = g.t;
        if (now < 122 || now > 129) return;
        // Full alpha up to t 128, then a linear fade to zero at t 129.
        double fade = now <= 128 ? 1 : 1 - (now - 128);
        for (int i = 0; i < 6; i++) {
            double ox = srnd(t.seed, 90 + i) * 0.5 * t.w;
            double oz = srnd(t.seed, 96 + i) * 0.5 * t.w;
            double delay = i * 0.4;
            // Spike i lags by 0.4·i: the time passed is now − delay + 1, clamped to 122–128, so
            // spike 0 leads by one unit and spike 5 trails by one.
            Vec3 head = GaShared.skyFall(g, t, Math.min(128, Math.max(122, now - delay + 1)), 12.0);
            if (head != null) {
                Vec3 at = head.add(ox, 0, oz);
                GaShared.spike(g.add, g, at.add(0, 0.6, 0), at, 0.07, p.core(), p.hot(), 0.85 * fade);
            }
        }
        for (int i = 0; i < 2; i++) {
            Vec3 head = GaShared.skyFall(g, t, Math.min(now, 128), 12.0);
            if (head != null) {
                Vec3 at = head.add((i == 0 ? 0.6 : -0.6) + 0.3 * Math.sin(now * 0.5), 0.8, 0.3 * Math.cos(now * 0.4));
                petal(g.add, g, at, at.add(0.3, -0.1, 0.1), GaShared.UP, 0.18, p.core(), p.glow(), 0.7 * fade);
            }
        }
    }

    @Override
    public void residue(GaCtx g, GaTarget t, double s) {
        double now = g.t;
        if (now < 132 || now > 215) return;
        // Each dandelion starts 4 units after the previous one, and u is the time since its own
        // start.
        double f = resFade(now);
        int dandies = dn(4, s);
        for (int i = 0; i < dandies; i++) {
            double u = now - 132 - i * 4.0;
            if (u < 0) continue;
            double a = Math.PI * 2 * rnd(t.seed, 110 + i);
            // Each one starts 0.8 above the target's height and sinks 0.03 per unit, floored at
            // 0.05, while drifting outward 0.02 per unit.
            double y = t.h + 0.8 - 0.03 * u;
            Vec3 at = t.feet.add(Math.cos(a) * (0.5 + 0.02 * u), Math.max(0.05, y), Math.sin(a) * (0.5 + 0.02 * u));
            Vec3 d = new Vec3(Math.cos(u * 0.15 + i), 0.2 * Math.sin(u * 0.1), Math.sin(u * 0.15 + i));
            petal(g.add, g, at, at.add(d.normalize().scale(0.3)), GaShared.UP, 0.16, p.core(), p.glow(), 0.7 * f);
        }
    }
}
