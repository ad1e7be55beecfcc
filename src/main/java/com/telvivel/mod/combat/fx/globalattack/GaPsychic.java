package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * PSYCHIC: an orb ringed by spinning glyph rings with an eye on its face; the rings rise to a disc above
 * the crown, which projects a bolt onto each target and locks a glyph whorl over their head.
 */
final class GaPsychic extends GaType {
    private static final int GLYPH = -7953; // glyph line colour

    GaPsychic() {
        super("psychic", GaPalette.of(-2822, -15651, -2074982, -12318168, GLYPH),
                RigGestures.Reaction.WOOZY, 1.05F, GaType.Route.BEAM,
                57, 186, 60, 24, 48, 36, 0, 24, 8);
    }

    /** Stepped phase: holds still for most of each 0.7 step, then eases on to the next step. */
    private static double held(double d) {
        // q counts 0.7-wide steps; for the first 60% of each step ss returns 0, so the output
        // holds at the step start, then eases to the next step, e.g. d=1.0 gives q≈1.43, f≈0.43,
        // result 0.7.
        double q = d / 0.7;
        double f = q - Math.floor(q);
        return 0.7 * (Math.floor(q) + ss(0.6, 1.0, f));
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        if (alpha <= 0.003) {
            return;
        }
        double k = ss(0.0, 1.0, s.bloomK);
        // two widening rings around the source
        GaShared.hoop(c.add, c, s.src, s.dir, 1.0 + 3.0 * k, 0.4, p.core(), 0.7 * alpha, 12);
        GaShared.hoop(c.add, c, s.src, s.dir, 0.6 + 1.6 * k, 0.25, GLYPH, 0.5 * alpha, 12);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        // a thin two-tone ribbon plus shrinking rings that travel along it in held steps
        streamRibbon(c.add, c, s, 10, 0.12, 0.08, p.glow(), p.core(), 0.3 * alpha, false);
        // The floor of 0.001 avoids a division by zero for a zero-length stream.
        double len = Math.max(0.001, s.length());
        double travel = Math.max(0.0, c.t - s.leaveAt) * 0.9;
        for (int k = 0; k < 4; k++) {
            // The held phase is taken before the modulo, so the rings pause and then hop along the
            // stream, wrapping at its end.
            double d = held(k * len / 4.0 + travel) % len;
            double f = d / len;
            GaShared.hoop(c.add, c, s.at(f), s.tangent(f), lerp(2.0, 0.4, f) * c.lineScale,
                    0.12, p.core(), 0.75 * alpha * GaStream.tailFade(f), 12);
        }
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double A = k.alpha;
        double B = Math.min(1.0, k.bright);
        // concentric glyph rings in the core's plane, alternating spin, stopping as the core clenches
        double align = 1.0 - k.clench;
        for (int i = 0; i < k.n(5); i++) {
            double rr = (0.6 + 0.3 * i) * k.r;
            double rot = ((i % 2 == 0) ? 1 : -1) * k.t * 0.04 * (1.0 + 0.3 * i) * align;
            GaShared.hoop(c.add, c, k.c, k.out, rr, 0.05 * k.full,
                    (i % 2 == 0) ? p.core() : p.glow(), 0.7 * A * B, 24);
            // The outermost ring gets 4 ticks and the inner ones 5.
            int ticks = (i == 4) ? 4 : 5;
            for (int j = 0; j < ticks; j++) {
                double a = rot + 2 * Math.PI * j / ticks;
                Vec3 d = k.inPlane(a);
                GaShared.segment(c.add, c, k.c.add(d.scale(rr - 0.08 * k.r)),
                        k.c.add(d.scale(rr + 0.12 * k.r)), 0.03 * k.full, GLYPH, 0.85 * A);
            }
        }
        // an eye on the core's outward face: upper and lower lids
        Vec3 front = k.c.add(k.out.scale(0.05 * k.r));
        double w = 0.75 * k.r;
        double h = 0.32 * k.r;
        for (int lid = 0; lid < 2; lid++) {
            Vec3[] pts = new Vec3[12];
            for (int i = 0; i < 12; i++) {
                double f = i / 11.0;
                double x = lerp(-w, w, f);
                // The two lids are mirrored sine arcs meeting at the eye corners at ±w.
                double y = (lid == 0 ? 1 : -1) * h * Math.sin(Math.PI * f);
                pts[i] = front.add(k.u.scale(x)).add(k.v.scale(y));
            }
            GaShared.strand(c.add, c, pts, 0.05 * k.full, 0.05 * k.full, GLYPH, GLYPH, 0.9 * A, 0.9 * A);
        }
        // iris
        FxGeometry.disc(c.add, c.cam, front.add(k.out.scale(0.01)), k.out,
                (float) (0.26 * k.r), 12, p.glow(), p.core(), (float) (0.9 * A), (float) (0.6 * A));
        // dark pupil, narrower when clenching
        double pupil = lerp(0.12, 0.05, k.clench) * k.r;
        FxGeometry.disc(c.fogAfter, c.cam, front.add(k.out.scale(0.03)), k.out,
                (float) pupil, 8, p.deep(), p.deep(), (float) (0.95 * A), (float) (0.85 * A));
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double A = k.alpha;
        // two outer glyph rings spinning in opposite directions, stopping as the core clenches
        for (int i = 0; i < 2; i++) {
            double rr = (2.1 + 0.3 * i) * k.r;
            GaShared.hoop(c.add, c, k.c, k.out, rr, 0.05 * k.full, p.glow(), 0.55 * A, 24);
            for (int j = 0; j < 6; j++) {
                double a = ((i == 0) ? 1 : -1) * k.t * 0.03 * (1.0 - k.clench) + 2 * Math.PI * j / 6.0;
                Vec3 d = k.inPlane(a);
                GaShared.segment(c.add, c, k.c.add(d.scale(rr - 0.1 * k.r)),
                        k.c.add(d.scale(rr + 0.14 * k.r)), 0.03 * k.full, GLYPH, 0.75 * A);
            }
        }
    }

    /** Height of the glyph disc: above the crown, capped relative to the origin. */
    private static double discY(GaCtx c) {
        // The disc sits 2.5 above the crown but never more than 86.5 above the origin height.
        return Math.min(c.crown + 2.5, c.oy + 86.5);
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120.0 || t > 134.0) {
            return;
        }
        // the glyph rings rise off the core to the disc on the axis, widening and turning level
        double x = ss(120.0, 124.0, t);
        double fade = 1.0 - ss(129.0, 134.0, t);
        Vec3 axisTop = new Vec3(c.axisX, discY(c), c.axisZ);
        // At x=0 the rings sit on the core; at x=1 they are at the disc, level about UP, with
        // radius 6 to 8.
        Vec3 ctr = k.c.lerp(axisTop, x);
        Vec3 ax = k.out.lerp(GaShared.UP, x).normalize();
        for (int i = 0; i < 5; i++) {
            double rr = lerp((0.6 + 0.3 * i) * k.full, 6.0 + 0.5 * i, x);
            GaShared.hoop(c.add, c, ctr, ax, rr, 0.12 + 0.08 * x,
                    (i % 2 == 0) ? p.core() : p.glow(),
                    0.7 * fade * density, 12);
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) {
            return;
        }
        // the carrier ring's front just above the floor
        ringFront(c.add, c, ring, t, c.yFloor() + 0.03, 0.5, p.core(), 0.5 * density, density < 1.0 ? 24 : 48);
    }

    /** Point on the glyph disc at the target's azimuth, 7 blocks out from the axis. */
    private static Vec3 glyphPoint(GaCtx c, GaTarget tg) {
        return c.atAz(7.0, c.azOf(tg.feet), discY(c));
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        // a bolt projected from the glyph disc down onto the target, its head kept out of the camera
        double t = c.t;
        if (t < 124.0 || t > 131.0) {
            return;
        }
        Vec3 from = glyphPoint(c, tg);
        // When m is 0 the bolt aims over the ward sphere instead of the top of the head.
        Vec3 to = (tg.m == 0) ? tg.center().add(0, tg.wardR() + 0.4, 0) : tg.top().add(0, 0.4, 0);
        double x = clamp01((t - 124.0) / 4.0);
        // The bolt holds full strength through 128 and fades linearly to 0 at 131.
        double fade = (t <= 128.0) ? 1.0 : 1.0 - (t - 128.0) / 3.0;
        // Squaring x makes the bolt start slowly and speed up; keepOut moves the head so it stays
        // out of the camera.
        Vec3 head = c.keepOut(from.lerp(to, x * x));
        FxGeometry.cylinder(c.add, c.cam, from, head, 0.12F, 0.12F, 6,
                p.core(), p.hot(), (float) (0.85 * fade), (float) (0.95 * fade));
        FxGeometry.cylinder(c.add, c.cam, from, head, 0.32F, 0.32F, 6,
                p.glow(), p.glow(), (float) (0.18 * fade), (float) (0.25 * fade));
        if (t >= 126.0) { // a glyph whorl forming over his crown
            double g = ss(126.0, 128.0, t);
            Vec3 over = tg.top().add(0, 0.5, 0);
            double rr = 0.6 * tg.w + 0.6;
            GaShared.hoop(c.add, c, over, GaShared.UP, rr * (0.6 + 0.4 * g), 0.1, GLYPH, 0.8 * g * fade, 16);
            for (int j = 0; j < 8; j++) {
                double a = 2 * Math.PI * j / 8.0 + t * 0.05;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                GaShared.segment(c.add, c, over.add(d.scale(rr * 0.8)), over.add(d.scale(rr * 1.1)), 0.05, GLYPH, 0.8 * g * fade);
            }
        }
    }

    @Override
    public Vec3[] head(GaCtx c, GaTarget tg) {
        // the bolt's head and a point trailing behind it while it travels to his head
        double t = c.t;
        if (t < 124.0 || t > 128.5) {
            return null;
        }
        Vec3 from = glyphPoint(c, tg);
        Vec3 to = tg.top();
        double x = clamp01((t - 124.0) / 4.0);
        Vec3 h = from.lerp(to, x * x);
        // The trailing point lags by 0.2 in squared progress, clamped at the start.
        return new Vec3[] {h, from.lerp(to, Math.max(0.0, x * x - 0.2))};
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {}

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        // a glyph ring descending onto his head and tightening
        double t = c.t;
        if (t < 124.0 || t > 131.0) {
            return;
        }
        double x = clamp01((t - 124.0) / 4.0);
        double fade = (t <= 128.0) ? 1.0 : 1.0 - (t - 128.0) / 3.0;
        double rr = lerp(3.0, 0.8 * tg.w, x);
        Vec3 at = tg.top().add(0, 2.5 * (1.0 - x), 0);
        GaShared.hoop(c.add, c, at, GaShared.UP, rr, 0.12, p.core(), 0.8 * fade, 16);
        for (int j = 0; j < 8; j++) {
            double a = 2 * Math.PI * j / 8.0 - t * 0.08;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            GaShared.segment(c.add, c, at.add(d.scale(rr * 0.75)), at.add(d.scale(rr * 1.15)), 0.05, GLYPH, 0.85 * fade);
        }
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 131.0 || t > 200.0) {
            return;
        }
        double rf = resFade(t);
        if (t < 165.0) { // the whorl over his head, fading out
            // The whorl fades linearly over 34 ticks, from 131 to 165.
            double x = (t - 131.0) / 34.0;
            Vec3 over = tg.top().add(0, 0.5, 0);
            double rr = 0.6 * tg.w + 0.6;
            for (int j = 0; j < 4; j++) {
                double a = 2 * Math.PI * j / 4.0 + t * 0.06;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                GaShared.segment(c.add, c, over.add(d.scale(rr * 0.8)), over.add(d.scale(rr * 1.1)), 0.05, GLYPH, 0.6 * (1 - x) * density);
            }
        }
        // glyph slivers rising around him in held steps, each starting a little later
        for (int i = 0; i < 4; i++) {
            // Each sliver starts 3 ticks after the previous one, from 134; before its start it is
            // skipped.
            double age = t - 134.0 - i * 3.0;
            if (age < 0) {
                continue;
            }
            double a = 2 * Math.PI * i / 4.0 + tg.index;
            // The height goes up in held steps, 0.7 per step and one step about every 5.8 ticks of
            // age.
            Vec3 at = tg.center().add(Math.cos(a) * (0.5 * tg.w + 0.3), held(age * 0.12), Math.sin(a) * (0.5 * tg.w + 0.3));
            sliver(c.add, c, at, GaShared.UP, 0.2, 0.03, GLYPH, p.hot(), 0.7 * rf);
        }
    }
}
