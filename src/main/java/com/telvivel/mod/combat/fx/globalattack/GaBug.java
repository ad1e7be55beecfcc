package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * ATTACK_BUG - DASHES (swarm / flock): the string is dissolved into a cloud
 * of tiny glowing commas, blinking like fireflies. The trail is rendered as
 * a soft glowing RIBBON under the comma swarm; the residue is thin slivers
 * drifting around the hit, and the chrysalis is a dark cocoon.
 */
final class GaBug extends GaType {

    private static final int MOTE = 0xFFF0FF9A;

    GaBug() {
        super("bug",
            GaPalette.of(0xFFFAFFD2, 0xFFD4E64C, 0xFF8FA628, 0xFF2A3606, MOTE),
            RigGestures.Reaction.SNAP, 1.07F,
            // strike travels out from the core
            Route.FROM_CORE, 41, 114, 46, 70, 0, 24, 8, 20, 6);
    }

    /** One tiny comma mote: a short bright dash with a glow under it. */
    private void dash(GaCtx c, Vec3 at, Vec3 dir, double scale, double alpha) {
        // Dashes grow with distance past 20 blocks so far motes stay visible; closer than that,
        // only scale applies.
        double k = Math.max(1.0, c.dist(at) / 20.0) * scale;
        // A zero direction falls back to UP to avoid normalizing a zero vector.
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? GaShared.UP : dir.normalize();
        Vec3 a = at.subtract(d.scale(0.17 * k));
        Vec3 b = at.add(d.scale(0.17 * k));
        // A wide faint glow is drawn first, then the narrow bright core on top.
        GaShared.segment(c.add, c, a, b, 0.16 * k, p.glow(), 0.30 * alpha);
        GaShared.segment(c.add, c, a, b, 0.075 * k, MOTE, alpha);
    }

    /** Firefly blink: lit or dim as a slow sine keyed by index. */
    private static double blink(double t, int i) {
        // Lit about 56% of each cycle; the per-index phase offset keeps motes out of sync.
        return Math.sin(t * 0.9 + i * 2.3) > -0.2 ? 1.0 : 0.35;
    }

    /**
     * Bloom (wind-up blaze): the motes whirl in a ring around the source
     * that collapses inward as the bloom progresses.
     */
    @Override public void bloom(GaCtx c, GaStream s, double alpha) {
        if (alpha <= 0.003) return;
        Vec3 u = GaShared.perp(s.dir);
        Vec3 v = s.dir.cross(u).normalize();
        double k = ss(0.0, 1.0, s.bloomK);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2.0 * i / 8.0 + c.t * 0.2;
            // The radius goes from 4.3 at bloomK 0 down to 0.8 at 1.
            double r = 3.5 * (1.0 - k) + 0.8;     // whirl ring collapsing into the blast
            Vec3 at = s.src
                .add(u.scale(Math.cos(a) * r))
                .add(v.scale(Math.sin(a) * r));
            // The tangent of the circle at angle a makes dashes point along the whirl.
            dash(c, at, u.scale(-Math.sin(a)).add(v.scale(Math.cos(a))), 3.0, alpha * blink(c.t, i));
        }
    }

    /** The flock: a glowing thread under a texture of the same dashes. */
    @Override public void stream(GaCtx c, GaStream s, double alpha) {
        // Ribbon first: a continuous (if faint) glowing path so the stream
        // reads as the string, not as glitter laid over it.
        streamRibbon(c.add, c, s, 10, 0.08, 0.06, p.glow(), p.glow(), 0.18 * alpha, false);
        // Motes only drift along the stream after it leaves; the modulo below wraps them back to
        // the start.
        double travel = Math.max(0.0, c.t - s.leaveAt) * 0.07;
        for (int i = 0; i < 16; i++) {
            double f = (i / 16.0 + travel) % 1.0;
            Vec3 at = s.at(f);
            Vec3 tan = s.tangent(f);
            Vec3 side = GaShared.perp(tan);
            double und = Math.sin(f * 14.0 + c.t * 0.25 + i) * 0.6 * c.lineScale;
            dash(c, at.add(side.scale(und)).add(0.0, Math.cos(f * 11.0 + i) * 0.3, 0.0), tan, 1.0,
                alpha * GaStream.tailFade(f) * blink(c.t, i));
        }
    }

    /** The chrysalis: a dark cocoon of tapered segments with hot seams. */
    private void chrysalis(GaCtx c, GaCore k, Vec3 ctr, double scale, double alpha, boolean seams) {
        // Cocoon length 1.8r and max width 0.5r; the four stations at 0, 0.3, 0.7 and 1 of the
        // length taper both ends.
        double L = 1.8 * k.r * scale, W = 0.5 * k.r * scale;
        Vec3 a = ctr.subtract(k.out.scale(L / 2.0));
        Vec3[] st = {a, a.add(k.out.scale(L * 0.30)), a.add(k.out.scale(L * 0.70)), a.add(k.out.scale(L))};
        double[] r = {W * 0.25, W, W * 0.85, W * 0.15};
        for (int i = 0; i < 3; i++) {
            FxGeometry.cylinder(c.fogBefore, c.cam, st[i], st[i + 1], (float) r[i], (float) r[i + 1], 10,
                p.deep(), p.glow(), (float) (0.88 * alpha), (float) (0.88 * alpha));
        }
        if (!seams) return;
        double flare = 1.0 + 0.6 * k.clench;
        for (int s2 = 0; s2 < 2; s2++) {
            // The 1.02 factor lifts the seams just off the cocoon surface.
            Vec3 side = (s2 == 0 ? k.u : k.u.scale(-1.0)).scale(1.02);
            Vec3[] pts = new Vec3[10];
            for (int i = 0; i < 10; i++) {
                double f = i / 9.0;
                // Same piecewise radius as the cylinders, so the seam tracks the cocoon outline.
                double rad = f < 0.3 ? lerp(r[0], r[1], f / 0.3)
                    : f < 0.7 ? lerp(r[1], r[2], (f - 0.3) / 0.4) : lerp(r[2], r[3], (f - 0.7) / 0.3);
                pts[i] = a.add(k.out.scale(L * f)).add(side.scale(rad));
            }
            GaShared.strand(c.add, c, pts, 0.05 * k.full * flare, 0.05 * k.full * flare, p.hot(), p.hot(), Math.min(1.0, 0.8 * alpha * flare), Math.min(1.0, 0.8 * alpha * flare));
        }
    }

    @Override public void core(GaCtx c, GaCore k) {
        double A = k.alpha, t = k.t;
        int n = k.n(50);
        // FOLD (84-104): the cloud shrinks toward the center and fades out.
        double fold = ss(84.0, 104.0, t);
        // The swarm is skipped once fully folded at t >= 104.
        if (fold < 1.0) {
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2.0 * i / n + t * 0.12 + Math.sin(i * 1.7) * 0.4;
                double r = lerp(2.5, 0.4, fold) * k.full * (0.85 + 0.3 * rnd(k.seed, i));
                Vec3 at = k.c.add(k.inPlane(a).scale(r)).add(k.out.scale(Math.sin(i * 2.9 + t * 0.07) * 0.6 * k.full * (1.0 - fold)));
                dash(c, at, k.inPlane(a + Math.PI / 2.0), 0.7, A * (1.0 - fold) * blink(t, i));
            }
        }
        // CHRYSALIS (92-108): the cocoon forms from the folded swarm.
        double grow = ss(92.0, 108.0, t);
        // Fold and cocoon overlap from 92 to 104, so the swarm hands over to the cocoon.
        if (grow > 0.0) {
            double pulse = 1.0 + 0.15 * k.clench * (0.5 + 0.5 * Math.sin(t * 1.4));
            chrysalis(c, k, k.c, grow * pulse, A, true);
            GaShared.shell(c.add, c, k.c, k.out, 0.7 * k.r * grow, 2, 8, p.core(), p.hot(), 0.25 * A, 0.30 * A);
        }
    }

    @Override public void overcharge(GaCtx c, GaCore k) {
        // zenith: the swarm tightens to a dense orbit ball with a clean ring
        double A = k.alpha;
        for (int i = 0; i < 30; i++) {
            double a = Math.PI * 2.0 * i / 30.0 - k.t * 0.1;
            double r = 1.6 * k.r * (0.9 + 0.2 * rnd(k.seed, 400 + i));
            Vec3 at = k.c.add(k.inPlane(a).scale(r)).add(k.out.scale(Math.sin(i * 1.3 + k.t * 0.1) * 0.4 * k.r));
            dash(c, at, k.inPlane(a - Math.PI / 2.0), 0.7, 0.8 * A * blink(k.t, i + 50));
        }
        GaShared.hoop(c.add, c, k.c, k.out, 0.62 * k.r, 0.12 * k.full, MOTE, 0.5 * A, 16);
    }

    /** The hatch: two half-cocoons tear apart as the swarm bursts out. */
    @Override public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        // The hatch plays from 120 to 128; x runs from 0 to 1 across it.
        if (t < 120 || t > 128) return;
        double x = (t - 120) / 8.0;
        Vec3 fwd = k.u;
        for (int s2 = 0; s2 < 2; s2++) {
            Vec3 dir = s2 == 0 ? fwd : fwd.scale(-1.0);
            // Halves fly apart along u and drop by x squared, a gravity-like fall of 1.5 at the
            // end.
            Vec3 ctr = k.c.add(dir.scale(3.0 * k.full * x)).add(0.0, -1.5 * x * x, 0.0);
            GaShared.band(c.fogBefore, c, ctr, dir, 0.75 * k.full, 0.0, Math.PI / 2.0, 2, 10, p.deep(), p.glow(), 0.85 * (1.0 - x * x), 0.85 * (1.0 - x * x));
        }
        int n = dn(30, density);
        for (int i = 0; i < n; i++) {
            // The y component is biased upward by 0.2 so burst motes mostly rise.
            Vec3 d = new Vec3(srnd(k.seed, 500 + i), srnd(k.seed, 530 + i) * 0.7 + 0.2, srnd(k.seed, 560 + i)).normalize();
            Vec3 at = k.c.add(d.scale(k.full * (0.5 + 7.0 * x)));
            dash(c, at, d, 0.9, 0.9 * (1.0 - x));
        }
    }

    @Override public void carrier(GaCtx c, GaRing ring, double density) {
    }

    @Override public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 122 || t > 128.5) return;
        // A target without a source has no path to draw.
        if (tg.src == null) return;
        GaShared.solveP1(c, tg);
        Vec3 end = GaShared.arrival(tg, tg.p1);
        double u = GaShared.fromCoreU(t);
        int n = dn(12, density);
        for (int j = 0; j < n; j++) {
            // Each mote trails the head by 0.035 in path parameter; the clamp holds late motes at
            // the source.
            double uj = Math.max(0.0, u - 0.035 * j);
            Vec3 at = c.keepOut(GaShared.bez2(tg.src, tg.p1, end, uj));
            Vec3 nx = GaShared.bez2(tg.src, tg.p1, end, Math.min(1.0, uj + 0.02));
            Vec3 tan = nx.subtract(at);
            tan = tan.lengthSqr() < 1.0e-8 ? GaShared.UP : tan.normalize();
            Vec3 side = GaShared.perp(tan);
            Vec3 up = tan.cross(side).normalize();
            double a = j * 2.4 + t * 0.6;
            // The spiral radius narrows toward the end of the path.
            double r = 0.35 + 0.25 * Math.sin(j * 1.9) * (1.0 - uj);
            dash(c, at.add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r)),
                tan, 1.0, 0.95);
        }
    }

    @Override public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 136) return;
        double x = (t - 128) / 8.0;
        Vec3 ctr = tg.center().add(side);
        for (int i = 0; i < dn(8, density); i++) {
            Vec3 d = new Vec3(Math.cos(i * 0.785 + tg.index), Math.sin(i * 1.3) * 0.5, Math.sin(i * 0.785 + tg.index)).normalize();
            Vec3 base = ctr.add(d.scale(0.4 * Math.max(tg.w, tg.h * 0.6) + x * 0.6));
            GaShared.spike(c.add, c, base, base.add(d.scale(0.6 + 0.4 * x)), 0.09, p.core(), MOTE, 0.9 * (1.0 - x));
        }
    }

    /**
     * A second swarm descends onto the entity: glowing commas spiral in
     * from high above the target's top and fall down onto it.
     */
    @Override public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 122 || t > 128.5) return;
        // x runs from 0 at t = 122 to 1 at 128; the clamp covers 128 to 128.5.
        double x = clamp01((t - 122) / 6.0);
        Vec3 top = tg.top();
        for (int j = 0; j < 10; j++) {
            double a = j * 0.628 + t * 0.4;
            double r = (1.6 - 1.2 * x) * (0.6 + 0.4 * rnd(tg.seed, 600 + j));
            // The fall height 9(1 - x*x) accelerates like a drop and lands at the top at x = 1.
            Vec3 at = top.add(Math.cos(a) * r, 9.0 * (1.0 - x * x) + 0.3 * Math.sin(j), Math.sin(a) * r);
            dash(c, at, new Vec3(-Math.cos(a) * 0.3, -1.0, -Math.sin(a) * 0.3), 1.0, 0.95);
        }
    }

    /**
     * 130-200: thin slivers shiver loose from the hit one after another,
     * orbit the target while slowly lifting and widening, and fade out.
     */
    @Override public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 130 || t > 200) return;
        double rf = resFade(t);
        for (int i = 0; i < dn(6, density); i++) {
            // Sliver i appears 2i ticks after 130.
            double age = t - 130 - i * 2.0;          // staggered shiver-out
            if (age < 0.0) continue;
            double a = age * 0.08 + i * 1.05;
            double r = 0.6 * tg.w + 0.4 + 0.02 * age;
            Vec3 at = tg.center().add(Math.cos(a) * r, 0.3 * Math.sin(age * 0.11 + i) + 0.015 * age, Math.sin(a) * r);
            // The direction is the orbit tangent, so slivers lie along their circular path.
            sliver(c.add, c, at, new Vec3(-Math.sin(a), 0.0, Math.cos(a)), 0.24, 0.035, MOTE, p.hot(), 0.8 * rf);
        }
    }
}
