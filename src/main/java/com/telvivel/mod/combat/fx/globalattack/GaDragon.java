/*
 * Draws the dragon variant of a global attack, covering the source strand, the stream, the core
 * with its overcharge, the eruption and ring, the falling head with its strike, the impact and the
 * lingering residue. Each override reads the shared clock c.t and returns early outside its own
 * window, so the phases overlap in a fixed sequence: eruption 120–129, head 122–128.5, second wave
 * 125–135, impact 128–150 and residue 136–200. arcFall supplies one head path to both strike and
 * head. spin gives core and overcharge the same ring rotation. Scale flakes go into c.fogAfter
 * while everything else goes into c.add.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * Dragon global attack. The core holds rotating rings of flame, scales and rising tongues; the
 * finish erupts flame licks outward. Starfall: the dragon's head descends from the sky on a sideways
 * arc, trailing twisting strands and scale flakes, and lands with the strike.
 */
final class GaDragon extends GaType {

    /**
     * Colour shared by the palette's last entry and every scale flake, so flakes always match the
     * palette.
     */
    private static final int SCALE = -18376;

    GaDragon() {
        super("dragon",
                GaPalette.of(-725249, -5336321, -10865448, -15857072, SCALE),
                RigGestures.Reaction.KNOCKDOWN, 0.92f,
                Route.FROM_SKY, 30, 190, 80, 88, 48, 29, 16, 18, 4);
    }

    /**
     * Draws one flake whose width is 18% of its length, tinted from SCALE 30% toward -1.
     */
    private void scale(GaCtx c, Vec3 pos, Vec3 dir, double r, double a) {
        sliver(c.fogAfter, c, pos, dir, r, r * 0.18, SCALE,
                mix(SCALE, -1, 0.3), a);
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double a) {
        // Skips nearly invisible frames before any geometry is built.
        if (a <= 0.003) return;
        double grow = ss(0.0, 1.0, s.bloomK);
        Vec3 side = GaShared.perp(s.dir);
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < pts.length; i++) {                  // a wavy strand fanning out across the source
            // Maps the six points to t = 0, 0.2 … 1, so at full growth the side offset (t-0.5)*6
            // runs from -3 to +3 across the source.
            double t = i / 5.0;
            pts[i] = s.src.add(side.scale((t - 0.5) * 6.0 * grow))
                    .add(0, Math.sin(t * Math.PI * 2 + c.t * 0.1) * 1.2, 0);
        }
        // The wide, faint glow pass is drawn first and the narrower, brighter pass over it.
        GaShared.strand(c.add, c, pts, 2.4, 0.8, p.glow(), p.glow(), 0.4 * a, 0.2 * a);
        GaShared.strand(c.add, c, pts, 1.4, 0.5, p.core(), p.hot(), 0.8 * a, 0.5 * a);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double a) {
        double bend = 1.4 * c.lineScale;
        // The path bends upward in a sine, and the seed modulo 3 shifts its phase so streams with
        // different seeds bend differently.
        Vec3[] pts = bent(s, 14, t -> bend * Math.sin(t * Math.PI * 2 + s.seed % 3), GaShared.UP);
        int n = pts.length;
        double[] core = new double[n], halo = new double[n], hair = new double[n];
        double[] ca = new double[n], ha = new double[n];
        int[] cCol = new int[n], hCol = new int[n], hairC = new int[n];
        for (int i = 0; i < n; i++) {
            double t = i / (n - 1.0);
            // a trace of plasma: it pulses and pinches along the path
            double pulse = 0.4 + 0.6 * Math.abs(Math.cos(t * Math.PI * 2 * 1.2 + c.t * 0.15));
            // Width tapers from 1.2 at the start toward 0.3 at the end before pulsing, and the
            // halo is always 1.35 times that.
            core[i] = lerp(1.2, 0.3, t) * pulse * c.lineScale;
            halo[i] = core[i] * 1.35;
            hair[i] = 0.12 * c.lineScale;
            cCol[i] = p.core(); hCol[i] = p.glow(); hairC[i] = p.hot();
            ca[i] = 0.7 * a * GaStream.tailFade(t);
            ha[i] = 0.45 * a * GaStream.tailFade(t);
        }
        GaShared.strandN(c.add, c, pts, halo, hCol, ha);
        GaShared.strandN(c.add, c, pts, core, cCol, ca);
        // The thin hair line reuses the core alpha array, so it fades exactly as the core does.
        GaShared.strandN(c.add, c, pts, hair, hairC, ca);
        // scales along the path
        for (int k = 0; k < 4; k++) {
            // Flakes sit at indices 2, 5, 8 and 11, so the path needs at least 12 points. The
            // next-point index is clamped so the last point still gets a tangent.
            int i = 2 + k * 3;
            Vec3 tan = pts[Math.min(i + 1, n - 1)].subtract(pts[i]);
            scale(c, pts[i], tan, 0.5 * c.lineScale, 0.9 * a * GaStream.tailFade(i / (n - 1.0)));
        }
    }

    /**
     * Example: at k.t = 120 with clench > 0 the angle is 3.6 + 0.25*4 = 4.6, and without clench it
     * is 3.6.
     */
    private static double spin(GaCore k, int i) {            // speeds up once clenched past t=116; odd rings turn the other way
        double r = k.t * 0.03 + 0.25 * Math.max(0.0, k.t - 116.0) * (k.clench > 0 ? 1 : 0);
        return i % 2 == 0 ? r : -r;
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        // Brightness is capped at 1 so the rings and shell never exceed their base alpha, while
        // the flames and tongues use alpha alone.
        double aMul = k.alpha, bright = Math.min(1.0, k.bright);
        // two rings of plasma around the core
        GaShared.hoop(c.add, c, k.c, k.out, 1.2 * k.r, 0.08 * k.full, p.core(), 0.8 * aMul * bright, 32);
        GaShared.hoop(c.add, c, k.c, k.out, 1.6 * k.r, 0.08 * k.full, p.glow(), 0.8 * aMul * bright, 32);
        double rotA = spin(k, 0), rotB = spin(k, 1);
        // small flame shapes riding the inner ring
        for (int i = 0; i < k.n(6); i++) {
            double ang = rotA + Math.PI * 2 * i / 6.0;
            Vec3 radial = k.inPlane(ang), t2 = k.inPlane(ang + Math.PI / 2);
            Vec3 cc = k.c.add(radial.scale(1.4 * k.r));
            // Four points outline a small curl: back-left, tip, back-right and a hook forward past
            // the right side.
            Vec3[] flame = {cc.subtract(t2.scale(0.15 * k.r)).subtract(radial.scale(0.1 * k.r)),
                    cc.add(radial.scale(0.08 * k.r)),
                    cc.add(t2.scale(0.15 * k.r)).subtract(radial.scale(0.1 * k.r)),
                    cc.add(t2.scale(0.22 * k.r)).add(radial.scale(0.05 * k.r))};
            GaShared.strand(c.add, c, flame, 0.05 * k.full, 0.05 * k.full, p.hot(), p.core(),
                    0.85 * aMul, 0.85 * aMul);
        }
        // scales circling the outer ring the other way
        for (int i = 0; i < k.n(12); i++) {
            double ang = rotB + Math.PI * 2 * i / 12.0;
            Vec3 mp = k.c.add(k.inPlane(ang).scale(1.6 * k.r));
            scale(c, mp, k.inPlane(ang + Math.PI / 2), 0.22 * k.r, 0.9 * aMul);
        }
        // a flame shell over the core ball
        GaShared.shell(c.add, c, k.c, k.out, 0.5 * k.r, 3, 8, p.core(), p.hot(), 0.85 * aMul * bright, 0.9 * aMul * bright);
        // spiralling tongues rising and licking out
        for (int i = 0; i < k.n(6); i++) {
            // The tongues spin 1.5 times faster than ring A and are offset by 0.5 rad. Their bases
            // alternate between the inner (1.2r) and outer (1.6r) ring.
            double ang = rotA * 1.5 + Math.PI * 2 * i / 6.0 + 0.5;
            Vec3 radial = k.inPlane(ang);
            Vec3 base = k.c.add(radial.scale((i % 2 == 0 ? 1.2 : 1.6) * k.r));
            // With clench 0 a tongue leans outward along the radius, and with clench 1 it leans
            // inward. The out component keeps it lifted off the ring plane.
            Vec3 up = radial.scale(lerp(1.0, -1.0, k.clench)).add(k.out.scale(0.6)).normalize();
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp,
                    base.x, base.y, base.z, up, (float) (0.6 * k.r), (float) (0.08 * k.r),
                    p.glow(), p.hot(), (float) (0.75 * aMul), (float) (k.t * 0.7 + i));
        }
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double aMul = k.alpha;
        GaShared.hoop(c.add, c, k.c, k.out, 2.0 * k.r, 0.08 * k.full, p.core(), 0.65 * aMul, 32);
        for (int i = 0; i < 4; i++) {                     // a few fiercer tongues
            // Negating spin turns these four tongues against the inner ring, on a wider 2r circle.
            double ang = -spin(k, 0) + Math.PI * 2 * i / 4.0 + 0.2;
            Vec3 radial = k.inPlane(ang);
            Vec3 base = k.c.add(radial.scale(2.0 * k.r));
            Vec3 up = radial.scale(lerp(1.0, -1.0, k.clench)).add(k.out.scale(0.5)).normalize();
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp,
                    base.x, base.y, base.z, up, (float) (0.7 * k.r), (float) (0.09 * k.r),
                    p.glow(), p.hot(), (float) (0.7 * aMul), (float) (k.t * 0.6 + i * 2));
        }
    }

    // ---------------- carrier — the dragon looses the fire ----------------

    @Override
    public void erupt(GaCtx c, GaCore k, double runScale) {
        double t = c.t;
        if (t < 120 || t > 129) return;
        // p2 runs from 0 to 1 over the nine ticks. Height and alpha both scale by 1-p2, so at t =
        // 124.5 a lick is half its start height.
        double p2 = (t - 120) / 9.0;
        int xn = dn(8, runScale);
        for (int i = 0; i < xn; i++) {
            double ang = Math.PI * 2 * i / xn + 0.2;
            // Radials lie in the world XZ plane, whatever the core's own orientation.
            Vec3 radial = new Vec3(Math.sin(ang), 0, Math.cos(ang));
            Vec3 origin = k.c.add(radial.scale(k.full * (1.0 + 2.0 * ss(0.0, 0.5, p2)))).add(0, -0.4 * k.full, 0);
            // Base height is 1.4 plus a seeded term keyed by the core seed and 900+i, and it is
            // never scaled below 1 by k.full.
            double h = (1.4 + rnd(k.seed, 900 + i) * 0.8) * (1.0 - p2) * Math.max(1.0, k.full);
            FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp,
                    origin.x, origin.y, origin.z, (float) h, (float) (0.45 * k.full),
                    (float) (radial.x * h * 0.7), (float) (radial.z * h * 0.7),
                    p.glow(), p.core(), p.hot(), (float) (0.85 * (1.0 - p2)), (float) (t * 0.7 + i), 4);
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double runScale) {
        double t = c.t;
        if (!ring.alive(t)) return;
        // The ring front uses 24 segments when runScale is below 1, otherwise 48.
        ringFront(c.add, c, ring, t, c.yFloor() + 0.03, 0.8, p.core(), 0.5 * runScale, runScale < 1 ? 24 : 48);
    }

    // ---------------- starfall — the dragon descends from the sky ----------------

    /** The dragon's head, dropping from above on a sideways arc & arriving with the strike. */
    private static Vec3 arcFall(GaCtx c, GaTarget t, double tcm) {
        // Clamping time at 128 holds the head at its landing point after 128, and a null fall
        // yields null here.
        Vec3 h = GaShared.skyFall(c, t, Math.min(tcm, 128), 26.0);
        if (h == null) return null;
        // The sideways swing is zero at 122 and at 128 and peaks at 3.0 at 125. Even-indexed
        // targets swing right and odd ones swing left.
        double p2 = clamp01((tcm - 122) / 6.0);
        return h.add(GaShared.rightOf(c, t).scale(3.0 * Math.sin(Math.PI * p2) * (t.index % 2 == 0 ? 1 : -1)));
    }

    @Override
    public void strike(GaCtx c, GaTarget tg, double runScale) {
        double t = c.t;
        // The rise shell is drawn before the window check, so it appears at any time rise gives a
        // point.
        Vec3 o = rise(c, tg);
        if (o != null) GaShared.shell(c.add, c, o, GaShared.UP, 0.25, 1, 6, p.core(), p.hot(), 0.8, 0.8);
        if (t < 122 || t > 128.3) return;
        Vec3 h = arcFall(c, tg, t);
        if (h == null) return;
        // a shell at the head and two twisting trails behind it
        GaShared.shell(c.add, c, h, GaShared.UP, 0.35, 2, 6, p.core(), p.hot(), 0.95, 0.95);
        for (int s = 0; s < 2; s++) {
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < pts.length; i++) {
                double back = i * 0.25;
                // Eight samples look back 0 to 1.75 time units along the same arc. When a sample
                // is null it is stacked 4 units above the head per unit of lag.
                Vec3 pp = arcFall(c, tg, t - back);
                if (pp == null) pp = h.add(0, back * 4.0, 0);
                double a = t * 0.8 + i * 0.9 + s * Math.PI;
                // Filling in reverse puts the head last. The twist radius grows from 0 at the head
                // to 0.35 at the oldest point, and the second strand is offset by pi.
                pts[pts.length - 1 - i] = pp.add(Math.cos(a) * 0.35 * (i / 7.0), 0, Math.sin(a) * 0.35 * (i / 7.0));
            }
            GaShared.strand(c.add, c, pts, 0.03, 0.2, p.glow(), s == 0 ? p.core() : p.hot(), 0.1, 0.75);
        }
        // a few scale flakes falling with it
        for (int i = 0; i < 3; i++) {
            // The flakes sit 0.8, 1.4 and 2.0 above the head, jittered sideways by seeded offsets.
            Vec3 sp = h.add(srnd(tg.seed, 950 + i) * 0.7, 0.8 + i * 0.6, srnd(tg.seed, 960 + i) * 0.7);
            scale(c, sp, GaShared.UP, 0.28, 0.9);
        }
    }

    @Override
    public Vec3[] head(GaCtx c, GaTarget t) {
        double tcm = c.t;
        // The window reaches 128.5, slightly past strike's 128.3.
        if (tcm < 122 || tcm > 128.5) return null;
        Vec3 h = arcFall(c, t, tcm);
        // The second point is the head one time unit earlier, or 2 units above it as a fallback.
        Vec3 b = arcFall(c, t, tcm - 1.0);
        return h == null ? null : new Vec3[]{h, b == null ? h.add(0, 2, 0) : b};
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double runScale, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 150) return;
        double p2 = (t - 128) / 22.0;
        // The spread grows from 0.5 to 0.9w+2 over the first ten ticks, then holds.
        double baseR = lerp(0.5, 0.9 * tg.w + 2.0, clamp01((t - 128) / 10.0));
        Vec3 rt = GaShared.rightOf(c, tg);
        for (int i = 0; i < dn(2, runScale); i++) {            // flame licks to either side of the target
            // Index 0 goes to the target's right and any other index to its left.
            Vec3 at = tg.feet.add(side).add(rt.scale((i == 0 ? 1 : -1) * baseR * 0.75)).add(0, 0.02, 0);
            // Height peaks near p2 = 0.3125 at about 0.62h and returns to 0 at p2 = 0.625 (t =
            // 141.75). From then on the sine stays at pi, so every lick is skipped by the 0.08
            // check.
            double h = 0.9 * tg.h * Math.sin(Math.PI * Math.min(1.0, p2 * 1.6)) * (1.0 - p2);
            if (h < 0.08) continue;
            FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp,
                    at.x, at.y, at.z, (float) h, (float) (0.3 * tg.w + 0.2), 0, 0,
                    p.glow(), p.core(), p.hot(), (float) (0.85 * (1.0 - p2)), (float) (t * 0.8 + i * 2), 4);
        }
    }

    @Override
    public void secondWave(GaCtx c, GaTarget t) {
        double tcm = c.t;
        if (tcm < 125 || tcm > 135) return;
        // The column rises over 125–128 and fades out over 131–135.
        double up = ss(125, 128, tcm), fade = 1.0 - ss(131, 135, tcm);
        Vec3 f = t.feet.add(0, 0.02, 0);
        double h = (t.h + 1.5) * up, rr = 0.4 * t.w + 0.2;
        FxGeometry.cylinder(c.add, c.cam, f, f.add(0, h, 0), (float) rr, (float) (rr * 0.7), 6,
                p.glow(), p.core(), (float) (0.4 * fade), (float) (0.3 * fade));
        // The lick keeps a 0.2 minimum height so it shows even while the column is still flat.
        FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp,
                f.x, f.y, f.z, (float) Math.max(0.2, h), (float) (rr * 1.6), 0, 0,
                p.glow(), p.core(), p.hot(), (float) (0.85 * fade), (float) (tcm * 0.9), 6);
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double runScale) {
        double t = c.t;
        if (t < 136 || t > 200) return;
        double fade = resFade(t);
        for (int i = 0; i < dn(4, runScale); i++) {
            // Each flake starts 3 ticks after the previous one, so flake i first appears at 136 +
            // 3i.
            double tt = t - 136.0 - i * 3.0;
            if (tt < 0) continue;
            double ang = Math.PI * 2 * rnd(tg.seed, 980 + i);
            // Flakes start 0.6 above the target's height, sink 0.04 per tick and stop at 0.1. For
            // h = 2 they settle after 62.5 ticks.
            Vec3 wound = tg.feet.add(Math.cos(ang) * (0.5 * tg.w + 0.4),
                    Math.max(0.1, tg.h + 0.6 - tt * 0.04), Math.sin(ang) * (0.5 * tg.w + 0.4));
            // Adds a circular wobble of radius 0.2, and the flake direction rocks over time.
            wound = wound.add(0.2 * Math.sin(tt * 0.2), 0, 0.2 * Math.cos(tt * 0.2));
            scale(c, wound, new Vec3(Math.cos(tt * 0.3), 1, 0), 0.24, 0.85 * fade);
        }
    }
}
