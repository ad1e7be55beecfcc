package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

// GROUND: a ring of boulders around the core, a dashed approach that wheels in around
// the giant, cracks running along the ground to each target and stone shards rising
// at impact.
final class GaGround extends GaType {

    private static final int SAND = -994150, ROCK = -9743822;

    GaGround() { super("ground", GaPalette.of(-3380, -1523086,
                                              -5734338, -12308466,
                                              -994150, -9743822),
        RigGestures.Reaction.KNOCKDOWN, 0.9f, Route.FROM_GROUND, 27, 148, 80, 120, 48, 23, 21, 20, 12); }

    // The crawl as dashes: alternating spans drawn, gaps skipped. The phase shifts which
    // spans are lit, so the dashes appear to move along the path.
    private static boolean[] dashes(int spans, double phase) {
        boolean[] on = new boolean[spans];
        // Only the parity of the whole part of phase matters, so the dash pattern flips once per
        // unit of phase; a phase of 2.7 gives shift 0, the same pattern as phase 0.
        int shift = (int) Math.floor(phase) & 1;
        // With shift 0, spans 0, 2, 4 are drawn and 1, 3, 5 skipped; shift 1 swaps them.
        for (int i = 0; i < spans; i++) on[i] = ((i + shift) & 1) == 0;
        return on;
    }

    private void dashed(GaCtx c, Vec3[] pts, double w, double alpha, double phase) {
        int n = pts.length;
        float[] ws = new float[n]; int[] col = new int[n]; float[] al = new float[n];
        for (int i = 0; i < n; i++) {
            // f runs 0 to 1 along the points, so colour goes from sand at the first point to the
            // core colour at the last, and the tail fade follows the same fraction.
            double f = i / (n - 1.0);
            ws[i] = (float) (w * c.lineScale);
            col[i] = mix(SAND, p.core(), f);
            al[i] = (float) (alpha * GaStream.tailFade(f));
        }
        // The span mask has one entry per gap between points, hence n - 1.
        FxGeometry.softStrandSpans(c.add, c.cam, c.camLeft, c.camUp, pts, ws, col, al, dashes(n - 1, phase));
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        // Nearly transparent blooms are skipped entirely rather than drawn faint.
        if (alpha <= 0.003) return;
        Vec3 side = GaShared.perp(s.dir);
        double k = ss(0, 1, s.bloomK);
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < pts.length; i++) {
            double f = i / 4.0;
            // Five points spread sideways across 7 * k units centred on the source, lifted into an
            // arch that peaks 1.5 units high at the middle point (f = 0.5).
            pts[i] = s.src.add(side.scale((f - 0.5) * 7.0 * k))
                .add(0, Math.sin(f * Math.PI) * 1.5, 0);
        }
        dashed(c, pts, 1.6, 0.6 * alpha, c.t * 0.5);
    }

    // Follows the stream path up to 0.65, then circles the giant once (direction
    // alternating per stream) while the radius shrinks, and finally eases into the core.
    private Vec3 wheel(GaCtx c, GaStream s, double u, Vec3 core) {
        if (u < 0.65) return s.pathAt(u);
        // w maps the last 35% of the path onto 0..1 for the wheel phase.
        double w = (u - 0.65) / 0.35;
        Vec3 e = s.pathAt(0.65);
        double ex = e.x - c.giant.x, ez = e.z - c.giant.z;
        double re = Math.sqrt(ex * ex + ez * ez);
        // atan2(x, z) matches the sin/cos placement below, so at w = 0 the point sits exactly
        // where the path left off.
        double a0 = Math.atan2(ex, ez);
        // For the first fifth of the wheel the radius moves from the exit distance to 9, then
        // shrinks linearly to 0 at w = 1; at w = 0.6 the radius is 9 * 0.5 = 4.5.
        double r = w < 0.2 ? lerp(re, 9.0, w / 0.2) : 9.0 * (1.0 - (w - 0.2) / 0.8);
        // One full turn over the wheel phase; even-numbered streams turn one way, odd ones the
        // other.
        double a = a0 + w * Math.PI * 2.0 * (s.k % 2 == 0 ? 1 : -1);
        Vec3 h = new Vec3(c.giant.x + r * Math.sin(a),
            lerp(e.y, core.y, ss(0, 1, w)),
            c.giant.z + r * Math.cos(a));
        // The last quarter of the wheel blends the circling point into the core so it lands there
        // at w = 1.
        return c.keepOut(h.lerp(core, ss(0.75, 1, w)));
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        Vec3 end = s.pathAt(1.0);
        int n = 16; Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++)
            pts[i] = wheel(c, s, s.tailU + (s.headU - s.tailU) * i / (n - 1.0), end);
        // Soft wide dust under a dashed crawl: segments of sand-to-core line.
        streamNodes(c.add, c, pts, 1.1, 0.6, p.glow(), p.glow(), 0.14 * alpha, true);
        dashed(c, pts, 0.45, 0.85 * alpha, c.t * 0.4);
        // A few tick-marks pointing down the path: you can read which way it falls.
        for (int k = 0; k < 4; k++) {
            // Marks sit near points 2, 5, 8 and 11; the clamps keep at and nx inside the array.
            int i = 2 + k * 3;
            Vec3 at = pts[Math.min(i, n - 2)];
            Vec3 nx = pts[Math.min(i + 1, n - 1)];
            Vec3 d = nx.subtract(at);
            // Coincident neighbouring points give no direction, so that mark is skipped instead of
            // normalising a zero vector.
            if (d.lengthSqr() < 1.0e-6) continue;
            Vec3 tn = d.normalize();
            GaShared.spike(c.add, c, at, at.add(tn.scale(0.45 * c.lineScale)), 0.06 * c.lineScale,
                ROCK, SAND, 0.8 * alpha * GaStream.tailFade(i / (n - 1.0)));
        }
    }

    // ---- core: a ring of stones around a shell ------------------------------------

    private Vec3 plate(GaCore k, int i, int count, double ringR) {
        // Stones are spaced evenly round the ring and the whole ring drifts slowly with time.
        double a = Math.PI * 2 * i / count + k.t * 0.04;
        // Clench pulls the ring from ringR down to 0.8 core radii.
        double r = lerp(ringR, 0.8, k.clench) * k.r;
        // The sine term bobs each stone along the core's out axis, offset by its index so they do
        // not move in step.
        return k.c.add(k.inPlane(a).scale(r))
            .add(k.out.scale(0.15 * Math.sin(k.t * 0.07 + i)));
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double A = k.alpha;
        // The same stone count is used for placement and for the cracks, so every stone gets a
        // neighbour link.
        int n = k.n(10);
        Vec3[] at = new Vec3[n];
        for (int i = 0; i < n; i++) {
            at[i] = plate(k, i, n, 1.4);
            FxGeometry.boulder(c.fogBefore, c.cam, at[i], (float) (0.35 * k.r), (float) (0.12 * k.r),
                (float) (0.3 * k.r), 0.25f, k.seed + i, k.t * 0.05 + i,
                mix(ROCK, p.glow(), 0.45), ROCK, (float) (0.92 * A));
        }
        GaShared.shell(c.add, c, k.c, k.out, 0.55 * k.r, 3, 8, p.core(), p.hot(),
            0.85 * A * Math.min(1.0, k.bright), 0.9 * A * Math.min(1.0, k.bright));
        // Cracks: sand running between neighbouring stones.
        for (int i = 0; i < n; i++) {
            // The modulo closes the loop: the last stone connects back to the first.
            Vec3 a = at[i], b = at[(i + 1) % n];
            // The crack midpoint is pulled a quarter of the way toward the core centre, so each
            // crack bows inward.
            Vec3 mid = a.lerp(b, 0.5).add(k.c.subtract(a.lerp(b, 0.5)).scale(0.25));
            Vec3[] pts = {a, a.lerp(mid, 0.5), mid, mid.lerp(b, 0.5), b};
            GaShared.strand(c.add, c, pts, 0.05 * k.full, 0.05 * k.full, SAND, p.core(),
                0.45 * A, 0.45 * A);
        }
        GaShared.hoop(c.add, c, k.c, k.out, 1.7 * k.r, 0.22 * k.full, SAND, 0.30 * A, 24);
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double A = k.alpha;
        for (int i = 0; i < 8; i++) {
            // The half-step offset puts these stones between the eight even angles, and they turn
            // opposite to the core ring.
            double a = Math.PI * 2 * (i + 0.5) / 8 - k.t * 0.03;
            Vec3 at = k.c.add(k.inPlane(a).scale(lerp(2.0, 1.0, k.clench) * k.r));
            FxGeometry.boulder(c.fogBefore, c.cam, at, (float) (0.32 * k.r), (float) (0.11 * k.r),
                (float) (0.28 * k.r), 0.25f, k.seed + 40 + i, -k.t * 0.04 + i,
                mix(ROCK, p.glow(), 0.4), ROCK, (float) (0.9 * A));
        }
        // The two hoops are tilted in different directions off the out axis so they do not
        // overlap.
        GaShared.hoop(c.add, c, k.c, k.out.add(k.u.scale(0.3)).normalize(), 2.2 * k.r,
            0.2 * k.full, SAND, 0.25 * A, 16);
        GaShared.hoop(c.add, c, k.c, k.out.add(k.v.scale(-0.3)).normalize(), 2.4 * k.r,
            0.2 * k.full, SAND, 0.22 * A, 16);
    }

    // ---- erupt: the core stones fall to the floor ---------------------------------
    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        // Nothing is drawn outside 120-132.
        if (t < 120.0 || t > 132.0) return;
        int n = dn(10, density);
        // 120-123: the stones drop from the core to a spot near their own azimuth;
        // from 126 they fade out.
        double fall = clamp01((t - 120.0) / 3.0);
        for (int i = 0; i < n; i++) {
            // Stones start from the same ring positions the core used, so the drop follows on
            // without a jump.
            Vec3 from = plate(k, i, n, 1.4);
            // Each stone lands 3 to 8 units out, within 15 degrees either side of its own azimuth;
            // seeded offsets keep the spot the same every frame.
            Vec3 land = c.atAz(3.0 + 5.0 * rnd(k.seed, 200 + i),
                c.azOf(from) + 15.0 * srnd(k.seed, 210 + i), c.yAltar() + 0.1);
            // Squaring fall makes the drop accelerate like a falling body.
            Vec3 at = from.lerp(land, fall * fall);
            // Opacity holds at 0.92 until 126, then falls to 0 at 132, the end of the window.
            double a = t < 126.0 ? 0.92 : 0.92 * (1.0 - (t - 126.0) / 6.0);
            FxGeometry.boulder(c.fogBefore, c.cam, at, (float) (0.35 * k.full),
                (float) (0.12 * k.full), (float) (0.3 * k.full), 0.25f, k.seed + i, i,
                mix(ROCK, p.glow(), 0.45), ROCK, (float) a);
        }
        // From 123 a ring spreads and fades across the floor around the altar.
        if (t >= 123.0) {
            double x = clamp01((t - 123.0) / 6.0);
            GaShared.ringFlat(c.add, c, new Vec3(c.axisX, c.yAltar() + 0.03, c.axisZ),
                lerp(2.0, 12.0, x), 1.0, p.core(),
                0.7 * (1.0 - x) * density, 48);
            // small rocks thrown outward from the floor in an arc
            for (int i = 0; i < dn(8, density); i++) {
                double az = 45.0 * i + 10;
                double s = clamp01((t - 123.0) / 7.0);
                Vec3 d0 = c.atAz(4.0 + 1.5 * (i % 3), az, c.yAltar());
                // Height 4s - 5s^2 gives an arc that peaks at s = 0.4 and is back below the floor
                // by s = 1 (-1).
                Vec3 d = d0.add(c.radialDir(d0).scale(3.0 * s)).add(0, 4.0 * s - 5.0 * s * s, 0);
                FxGeometry.boulder(c.fogBefore, c.cam, d, 0.22f, 0.18f, 0.2f, 0.4f,
                    k.seed + 300 + i, s * 3.0 + i, mix(ROCK, SAND, 0.3), ROCK,
                    (float) (0.9 * (1.0 - s * s)));
            }
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        daisRing(c.add, c, 122, 6, 2.5, 12.5, 1.0, SAND, 0.55 * density, density < 1.0 ? 24 : 48);
        GaShared.nexusFlare(c, p.core(), density);
    }

    // ---- strike: the crack runs to the tile ----------------------------------------
    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 122.0 || t > 140) return;
        // The crack EXTENDS toward the tile during 122-128 and is done at impact.
        double head = GaShared.groundHead(c, tg, Math.min(t, 128.0));
        // A negative head means the crack has nothing to draw for this target yet.
        if (head < 0) return;
        double fade = 1.0 - ss(132, 140, t);
        // A drawn mark on the ground: a chain of thin segments with relief.
        int n = 8; Vec3[] crack = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) crack[i] = GaShared.ground(c, tg, head * i / n).add(0, 0.02, 0);
        for (int i = 0; i < n; i++) {
            Vec3 a = crack[i], b = crack[i + 1];
            Vec3 d = b.subtract(a);
            if (d.lengthSqr() < 1.0e-6) continue;
            // The side offset is perpendicular to the segment in the horizontal plane, giving the
            // ridge its width.
            Vec3 off = new Vec3(-d.z, 0, d.x).normalize().scale(0.35);
            FxGeometry.ridgeSpan(c.fogBefore, c.cam, a, b, off, off,
                new Vec3(0, 0.3, 0), new Vec3(0, 0.3, 0), mix(ROCK, SAND, 0.25),
                ROCK, (float) (0.9 * fade), (float) (0.9 * fade));
        }
        // The glowing strand is lifted to sit 0.01 above the ridge tops at 0.3.
        for (int i = 0; i <= n; i++) crack[i] = crack[i].add(0, 0.31, 0);
        GaShared.strand(c.add, c, crack, 0.14, 0.20, p.glow(), p.core(), 0.8 * fade, 0.95 * fade);
    }

    // ---- impact: stones rise around the target ------------------------------------
    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 180) return;
        double up = ss(128, 130.5, t);      // rises
        double sink = 1.0 - ss(150, 180, t);
        int n = dn(3, density);
        for (int i = 0; i < n; i++) {
            // The target index rotates each target's stones so neighbouring targets do not look
            // identical.
            double a = Math.PI * 2 * i / 3 + tg.index;
            Vec3 base = tg.feet.add(side).add(Math.cos(a) * (0.5 * tg.w + 0.3), 0.02,
                Math.sin(a) * (0.5 * tg.w + 0.3));
            double h = 0.7 * tg.h * up * sink;
            // Stones still too short to see are not drawn.
            if (h > 0.05)
                GaShared.shard(c.fogBefore, c, base.add(0, -0.1 * (1 - sink), 0),
                    base.add(Math.cos(a) * 0.2, h, Math.sin(a) * 0.2),
                    0.18 + 0.06 * tg.w, ROCK, SAND, 0.92);
        }
        // A broken piece is thrown off in an arc and fades.
        if (t < 140) {
            double s = clamp01((t - 128) / 12.0);
            Vec3 at = tg.feet.add(side).add(c.radialDir(tg.feet).scale(0.8 + 1.2 * s))
                .add(0, 0.4 + 2.5 * s - 3.0 * s * s, 0);
            FxGeometry.boulder(c.fogBefore, c.cam, at, 0.25f, 0.2f, 0.22f, 0.4f, tg.seed + 5,
                s * 4, mix(ROCK, SAND, 0.3), ROCK, (float) (0.9 * (1 - s * s)));
        }
    }

    // ---- second wave: WHAT STANDS UP ------------------------------------------------
    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 124 || t > 136) return;
        double x = clamp01((t - 124) / 4.0);
        double fade = 1.0 - ss(131, 136, t);
        // Four stones close in on the target, growing and leaning inward.
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * 2 * i / 4 + 0.4;
            // Stones start 3 units out and close in to just outside the target's width by x = 1.
            double r = lerp(3.0, 0.45 * tg.w + 0.2, x);
            Vec3 base = tg.feet.add(Math.cos(a) * r, 0.02, Math.sin(a) * r);
            // The tip leans 0.5 toward the target and reaches full height once x is halfway.
            Vec3 tip = base.add(-Math.cos(a) * 0.5, 0.6 * tg.h * ss(0, 0.5, x),
                -Math.sin(a) * 0.5);
            GaShared.shard(c.fogBefore, c, base, tip, 0.2, ROCK, SAND, 0.92 * fade);
        }
    }

    // ---- residue: a fading sand ring ----------------------------------------------
    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 140 || t > 200) return;
        double x = clamp01((t - 140) / 50.0);
        GaShared.ringFlat(c.add, c, tg.feet.add(0, 0.03, 0),
            lerp(0.6 * tg.w + 0.6, 1.0 * tg.w + 2.0, x), 0.7, SAND,
            0.3 * (1.0 - x) * resFade(t) * density, 12);
    }
}
