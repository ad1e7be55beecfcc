/*
 * Draws the dark variant of the global attack, an ink-black eclipse with violet rims and gold
 * beads. Each callback checks the animation clock c.t against its own time window, then usually
 * lays an additive violet pass into c.add and an ink pass into c.fogAfter. Core, overcharge and
 * erupt draw around a GaCore, carrier around a GaRing, and strike, impact, secondWave and residue
 * around each GaTarget. The class keeps no mutable fields, so every frame is rebuilt from the
 * context and the object passed in.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** Dark type: an ink-black eclipse core with violet rims. */
final class GaDark extends GaType {
    private static final int INK = 0xFF07040A;
    private static final int RIM = 0xFF8A52C0;
    private static final int BEAD = 0xFFFFCF5A;

    GaDark() {
        super("dark",
                GaPalette.of(0xFFC8A8F0, 0xFF8A6AB8, 0xFF3A2850, 0xFF050308, INK, RIM, BEAD),
                RigGestures.Reaction.CRUMPLE, 0.91F, Route.RING, 27, 128, 62, 80, 128, 32, 16, 16, 24);
    }

    @Override public boolean darkFlash() { return true; }

    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        // Returns before building any geometry once alpha is too small to show.
        if (alpha <= 0.003) return;
        double k = ss(0, 1, s.bloomK);
        Vec3 u = GaShared.perp(s.dir);
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // f runs 0 to 1 over the five points; each point sways sideways by up to 1.2 and drops
            // by up to 4·k at the tip (f=1).
            double f = i / 4.0;
            pts[i] = s.src.add(u.scale(Math.sin(f * 3 + c.t * 0.06) * 1.2))
                    .add(0, -4 * k * f, 0);
        }
        // violet additive glow with an ink layer over it
        GaShared.soft(c.add, c, pts, 2.6, 1.0, RIM, RIM, 0.35 * alpha, 0.10 * alpha);
        // The ink layer goes into the fogAfter buffer with a higher alpha than the glow, so it
        // reads as dark on top of the violet.
        GaShared.soft(c.fogAfter, c, pts, 2.0, 0.6, INK, INK, 0.80 * alpha, 0.30 * alpha);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        // wide violet wash + a narrower ink core riding inside it
        streamRibbon(c.add, c, s, 12, 1.26, 0.42, RIM, RIM, 0.30 * alpha, false); // wide breath
        streamRibbon(c.fogAfter, c, s, 12, 0.90, 0.30, INK, INK, 0.85 * alpha, false);
        // one dark side coil branching off the stream, alternating sides per stream
        if (s.length() > 2.0) {
            double f0 = 0.45;
            Vec3 root = s.at(f0), tan = s.tangent(f0);
            // The parity of s.k picks the side: even k branches to +perp, odd k to −perp.
            Vec3 side = GaShared.perp(tan).scale(s.k % 2 == 0 ? 1 : -1);
            Vec3[] br = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                double f = i / 5.0;
                // The coil runs 1.6·lineScale along the tangent and ends 0.9 to 1.5·lineScale to
                // the side, since the 1.2 offset carries a ±0.3 wobble.
                br[i] = root.add(tan.scale(1.6 * f * c.lineScale))
                        .add(side.scale((1.2 * f + 0.3 * Math.sin(f * 5 + c.t * 0.10)) * c.lineScale));
            }
            GaShared.strand(c.fogAfter, c, br, 0.35 * c.lineScale, 0.05,
                    INK, INK, 0.75 * alpha, 0.10 * alpha);
        }
    }

    /** Corona hoops facing the camera with wavy streamers radiating past the rim. */
    private void eclipse(GaCtx c, GaCore k, double coronaR, double coronaW, int streamers,
            double offset, double alpha) {
        Vec3 view = c.cam.subtract(k.c);
        // Falls back to k.out when the camera sits on the centre, where the view vector cannot be
        // normalised.
        Vec3 axis = view.lengthSqr() < 1e-6 ? k.out : view.normalize();
        // glowing crown around the centre
        GaShared.hoop(c.add, c, k.c, axis, coronaR, coronaW, p.hot(), 0.85 * alpha, 32);
        GaShared.hoop(c.add, c, k.c, axis, coronaR * 1.06, coronaW * 1.8, p.core(), 0.40 * alpha, 32);
        // v = axis × u is perpendicular to the axis, so u and v span the plane the streamers fan
        // out in.
        Vec3 u = GaShared.perp(axis), v = axis.cross(u).normalize();
        // each streamer gets its own length and wobble phase
        for (int i = 0; i < streamers; i++) {
            // Streamers are spaced evenly (30° apart for 12), shifted by offset and wobbled by at
            // most ±0.10 rad.
            double a = Math.TAU * i / streamers + offset + 0.10 * Math.sin(k.t * 0.07 + i);
            // Length is chosen between 0.8 and 1.6 core radii from the seed and index 1000+i.
            double len = lerp(0.80, 1.60, rnd(k.seed, 1000 + i)) * k.r;
            Vec3[] pts = new Vec3[6];
            for (int j = 0; j < 6; j++) {
                double f = j / 5.0;
                double wr = 0.12 * k.r * Math.sin(f * 4 + k.t * 0.2 + i);
                Vec3 d = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                Vec3 sd = u.scale(-Math.sin(a)).add(v.scale(Math.cos(a)));
                // Each point starts just outside the rim (1.02·r), bends sideways by wr and is
                // pushed 0.05·r back along the view axis so it sits behind the ink disc.
                pts[j] = k.c.add(d.scale(k.r * 1.02 + len * f)).add(sd.scale(wr))
                        .subtract(axis.scale(0.05 * k.r));
            }
            GaShared.strand(c.add, c, pts, 0.10 * k.full, 0.02 * k.full,
                    p.core(), p.core(), 0.70 * alpha, 0.0);
        }
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double A = k.alpha;
        // the corona thins as the core clenches
        eclipse(c, k, 1.10 * k.r, lerp(0.14, 0.04, k.clench) * k.full, k.n(12), 0.0, A);
        // flat ink disc at the centre, facing the camera
        Vec3 view = c.cam.subtract(k.c);
        Vec3 axis = view.lengthSqr() < 1e-6 ? k.out : view.normalize();
        // The disc is nudged 0.02·r toward the camera, in front of the streamers, which sit 0.05·r
        // behind the centre.
        FxGeometry.disc(c.fogAfter, c.cam, k.c.add(axis.scale(0.02 * k.r)), axis,
                (float) k.r, 16, INK, INK, (float) (0.95 * A), (float) (0.95 * A));
        // four rotating gold shards on the rim; the first flares with the clench
        Vec3 u = GaShared.perp(axis), v = axis.cross(u).normalize();
        for (int i = 0; i < 4; i++) {
            double a = k.t * 0.05 + Math.TAU * i / 4;
            Vec3 d = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 at = k.c.add(d.scale(1.08 * k.r));
            // At full clench the first shard is scaled 3.5×; its alpha is capped at 1 by the min
            // below.
            double flare = i == 0 ? 1.0 + 2.5 * k.clench : 1.0;
            GaShared.shard(c.add, c, at.subtract(d.scale(0.06 * k.r * flare)),
                    at.add(d.scale(0.14 * k.r * flare)), 0.06 * k.r * flare, BEAD, -1,
                    Math.min(1.0, 0.85 * A * flare));
        }
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double A = k.alpha;
        // a second, wider corona with fewer streamers
        eclipse(c, k, 1.30 * k.r, lerp(0.10, 0.03, k.clench) * k.full, 6, 0.26, 0.80 * A);
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120.0) return;
        // one expanding ink shell with a violet rim glow
        if (t > 127.0) return;
        // Window 120–127 ticks; for example t=123.5 gives x=0.5, and both shell alpha and rim
        // alpha fall linearly to 0 at x=1.
        double x = (t - 120.0) / 7.0;
        // The radius grows from k.full to 3·k.full but is capped at the room left below the shell
        // top.
        double r = Math.min(lerp(k.full, 3.0 * k.full, ss(0, 1, x)), c.shellCap(k.c)); // shrink-at-cap
        GaShared.shell(c.fogAfter, c, k.c, k.out, r, 3, 16, INK, INK, 0.75 * (1 - x), 0.75 * (1 - x));
        Vec3 view = c.cam.subtract(k.c);
        GaShared.hoop(c.add, c, k.c, view.lengthSqr() < 1e-6 ? k.out : view.normalize(),
                r * 1.05, 0.22 * k.full, RIM, 0.80 * (1 - x) * density, 32);
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) return;
        // Reduced density halves the ring segments from 64 to 32.
        int segs = density < 1.0 ? 32 : 64;
        // lifted slightly above the basin floor so the ring never co-planes it;
        // violet additive band under an ink band
        ringFront(c.add, c, ring, t, c.yFloor() + 0.02, 1.4, RIM, 0.45 * density, segs);
        // The ink band sits 0.02 above the violet band so the two do not co-plane each other.
        ringFront(c.fogAfter, c, ring, t, c.yFloor() + 0.04, 1.1, INK, 0.75 * density, segs);
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 124.0 || t > 130.0) return;
        // x reaches 1 at t=128; fade holds at 1 until 128, then falls linearly to 0 at 130.
        double x = clamp01((t - 124.0) / 4.0);
        double fade = t <= 128.0 ? 1.0 : 1.0 - (t - 128.0) / 2.0;
        Vec3 ctr = tg.center();
        Vec3 radial = c.radialDir(tg.feet);
        Vec3 side = GaShared.rightOf(c, tg);
        // For example w=0.6, h=1.8 gives 0.55·1.8+0.4 = 1.39.
        double rr = 0.55 * Math.max(tg.w, tg.h) + 0.4;
        // two arcs closing in on the target from either side
        for (int s = 0; s < 2; s++) {
            double sign = s == 0 ? 1.0 : -1.0;
            // The side offset is 3·(1−x²)+0.2, from 3.2 at t=124 down to 0.2 at t=128.
            Vec3 at = ctr.add(side.scale(sign * (3.0 * (1.0 - x * x) + 0.2)));
            // Arc 0 spans −0.35π to 0.35π and arc 1 spans 0.65π to 1.35π, so the two mirror each
            // other.
            double a0 = s == 0 ? -Math.PI * 0.35 : Math.PI * 0.65;
            double a1 = a0 + Math.PI * 0.7;
            GaShared.hoopArc(c.add, c, at, radial, rr * 1.06, 0.34, a0, a1, RIM, 0.55 * fade, 8);
            FxGeometry.ringArcDir(c.fogAfter, c.cam, at.x, at.y, at.z, radial, (float) rr, 0.30f,
                    a0, a1, INK, (float) (0.9 * fade), 8);
        }
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128.0 || t > 138.0) return;
        // Over 128–138 the ring radius grows from 0.9 to 1.4 times flashR while its alpha falls to
        // 0.
        double x = (t - 128.0) / 10.0;
        Vec3 ctr = tg.center().add(side);
        // expanding violet ring facing the camera
        Vec3 view = c.cam.subtract(ctr);
        GaShared.hoop(c.add, c, ctr, view.lengthSqr() < 1e-6 ? GaShared.UP : view.normalize(),
                tg.flashR() * (0.9 + 0.5 * x), 0.20, RIM, 0.75 * (1 - x), 16);
    }

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 124.0 || t > 134.0) return;
        // up rises over 124–128, driving the height, and fade falls over 130–134, driving both
        // alphas.
        double up = ss(124.0, 128.0, t), fade = 1 - ss(130.0, 134.0, t);
        // tapered violet cylinder around a dark ink core, rising from the feet
        Vec3 f = tg.feet.add(0, 0.02, 0);
        Vec3 top = f.add(0, (tg.h + 2) * up, 0);
        double r = 0.45 * tg.w + 0.25;
        // The violet shell tapers from 1.15·r to 0.75·r, while the ink core tapers from r to 0.6·r
        // inside it.
        FxGeometry.cylinder(c.add, c.cam, f, top, (float) (r * 1.15), (float) (r * 0.75),
                8, RIM, p.hot(), (float) (0.45 * fade), (float) (0.20 * fade));
        FxGeometry.cylinder(c.fogAfter, c.cam, f, top, (float) r, (float) (r * 0.6),
                8, INK, INK, (float) (0.85 * fade), (float) (0.6 * fade));
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 132.0 || t > 205.0) return;
        double rf = resFade(t);
        // x saturates after 60 ticks (t=192), when the stain holds at 40% of its radius; for
        // example w=0.6 gives 1.16 shrinking to 0.464.
        double x = clamp01((t - 132.0) / 60.0);
        double r = (0.6 * tg.w + 0.8) * (1 - 0.6 * x);
        // The disc drops from 0.04 to 0.01 above the feet as it shrinks.
        Vec3 at = tg.feet.add(0, 0.04 - 0.03 * x, 0);
        // shrinking ink stain on the floor with a fading violet rim
        FxGeometry.disc(c.fogAfter, c.cam, at, GaShared.UP, (float) r, 12, INK,
                INK, (float) (0.80 * rf), (float) (0.40 * rf));
        // The rim is raised 0.01 above the stain so it does not co-plane the disc.
        GaShared.ringFlat(c.add, c, at.add(0, 0.01, 0), r * 1.05, 0.25, RIM,
                0.50 * (1 - x) * rf * density, 12);
    }
}
