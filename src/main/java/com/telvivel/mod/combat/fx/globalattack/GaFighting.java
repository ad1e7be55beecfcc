package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * Fighting — drops from the sky as a clenched GAUNTLET of flame. The aerial
 * orb is a fist of basalt ringed in flame; it punches down onto the freeze
 * point with a cone burst and wave hoops, then drives onto each target.
 */
final class GaFighting extends GaType {

    GaFighting() {
        super(
                "fighting",
                GaPalette.of(0xffffe8d8, 0xffff7a48, 0xffc8322a, 0xff48060e),
                RigGestures.Reaction.CRUMPLE, 0.95f,
                GaType.Route.FROM_SKY, 28, 146, 74, 84, 112,
                30, 8, 20, 20);
    }

    /** Forge-hammer double-thump pulse with a 36-tick period. */
    private static double beat(double t) {
        // Phase in [0,1) over a 36-tick cycle; two Gaussian bumps at 0.08 and 0.22 with width
        // 0.06, the second at 60% height, give the double thump, capped at 1 where they overlap.
        double ph = (t % 36.0) / 36.0;
        return Math.min(1.0, Math.exp(-Math.pow((ph - 0.08) / 0.06, 2.0)) + 0.6 * Math.exp(-Math.pow((ph - 0.22) / 0.06, 2.0)));
    }

    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        if (alpha <= 0.003) return;
        Vec3 toward = s.pathAt(0.08).subtract(s.src);
        // When the first 8% of the path barely leaves the source (squared length under 1e-6),
        // normalizing would divide by near zero, so the strand points opposite the stream
        // direction instead.
        Vec3 d = toward.lengthSqr() < 1e-6 ? s.dir.scale(-1) : toward.normalize();
        double len = 1.0 + 6.0 * ss(0, 1, s.bloomK);
        GaShared.strand(c.add, c, new Vec3[]{s.src, s.src.add(d.scale(len * 0.5)), s.src.add(d.scale(len))},
                3.0, 1.0, p.hot(), p.core(), 0.5 * alpha, 0.2 * alpha);
    }

    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        streamRibbon(c.add, c, s, 12, 1.8, 0.30, p.glow(), p.glow(), 0.15 * alpha, false);
        streamRibbon(c.add, c, s, 12, 0.9, 0.15, p.core(), p.hot(), 0.35 * alpha, false);
        double pulse = 0.5 + 0.5 * beat(c.t); // forge-hammer pulse on the chevrons
        for (int k = 0; k < 3; k++) {
            // Three chevrons are spaced a third apart and only start scrolling once the stream
            // leaves, moving 0.05 of the path per tick and wrapping at 1.
            double f = (k / 3.0 + Math.max(0, c.t - s.leaveAt) * 0.05) % 1.0;
            chevron(c.add, c, s.at(f), s.tangent(f), 0.7 * c.lineScale, 0.10 * c.lineScale, p.hot(),
                    0.8 * pulse * alpha * GaStream.tailFade(f));
        }
    }

    /**
     * The clenched gauntlet at fist position {@code fist}: a forearm cylinder
     * pointing back along the arm, a basalt knuckle boulder, four hot
     * finger-shard knuckles facing forward, a hot cuff hoop, and
     * {@code flames} flame tongues flickering around it.
     */
    private void gauntlet(GaCtx c, GaCore k, Vec3 fist, double scale, double alpha, int flames, double flameOffset) {
        double r = k.r * scale;
        Vec3 out = k.out;
        // ── wrist / forearm: a thick cylinder back toward the player ──
        Vec3 wrist = fist.subtract(out.scale(0.55 * r));
        Vec3 elbow = wrist.subtract(out.scale(1.6 * r));
        FxGeometry.cylinder(c.add, c.cam, elbow, wrist, (float) (0.30 * r), (float) (0.35 * r), 8,
                p.glow(), p.core(), (float) (0.55 * alpha), (float) (0.7 * alpha));
        // ── knuckle boulder ──
        double yaw = Math.atan2(-out.x, out.z);
        FxGeometry.boulder(c.add, c.cam, fist, (float) (0.55 * r), (float) (0.5 * r), (float) (0.55 * r), 0.15f, k.seed,
                yaw, p.core(), p.glow(), (float) (0.8 * alpha));
        // ── four hot finger knuckles facing forward + a cuff hoop ──
        for (int i = 0; i < 4; i++) {
            // Offsets -1.5, -0.5, 0.5, 1.5 times 0.28r centre the four knuckles on the fist.
            double off = (i - 1.5) * 0.28 * r;
            Vec3 base = fist.add(k.u.scale(off)).add(k.v.scale(0.30 * r)).add(out.scale(0.35 * r));
            GaShared.shard(c.add, c, base, base.add(out.scale(0.32 * r)), 0.10 * r, p.core(), p.hot(), 0.85 * alpha);
        }
        GaShared.hoop(c.add, c, wrist, out, 0.48 * r, 0.10 * r, p.hot(), 0.75 * alpha, 16);
        // ── forged-flame tongues flickering out all around the fist ──
        for (int i = 0; i < flames; i++) {
            // flameOffset rotates the whole ring of tongues; flames must be positive or the angle
            // divides by zero.
            double a = 2 * Math.PI * i / flames + flameOffset;
            // Tongue directions lean 0.75 in-plane and 0.40 forward before normalizing, so the
            // flames fan outward and slightly ahead of the fist.
            Vec3 n = k.inPlane(a).scale(0.75).add(out.scale(0.40)).normalize();
            Vec3 root = fist.add(n.scale(0.5 * r));
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp,
                    root.x, root.y, root.z, n, (float) (0.8 * r * (0.8 + 0.2 * Math.sin(k.t * 0.6 + i))),
                    (float) (0.1 * r), p.glow(), p.hot(), (float) (0.75 * alpha), (float) (k.t * 0.7 + i * 1.3));
        }
    }

    @Override
    public void core(GaCtx c, GaCore k) {
        double A = k.alpha * Math.min(1.0, k.bright);
        // clenched fist pulled back by the clench amount; from t=120 it slams
        // forward, overshooting 1.5 * full past the core.
        Vec3 fist = k.c.subtract(k.out.scale(0.5 * k.full * k.clench));
        if (c.t >= 120) {
            // Over ticks 120 to 122 the fist moves forward by up to 1.5*full along out, landing it
            // past the core on the far side of the pulled-back position.
            double slamK = 1.5 * k.full * ss(120, 122, c.t);
            fist = fist.add(k.out.scale(slamK));
        }
        gauntlet(c, k, fist, 1.0, A, k.n(8), 0.0);
    }

    @Override
    public void overcharge(GaCtx c, GaCore k) {
        // The ghost is shifted 0.3r sideways along u and 0.3r back along out from the main fist,
        // and uses seed+1 so its boulder shape differs.
        Vec3 fist = k.c.subtract(k.out.scale(0.5 * k.full * k.clench)).add(k.u.scale(0.30 * k.r)).add(k.out.scale(-0.30 * k.r));
        double A = 0.4 * k.alpha;
        // offset ghost knuckle boulder plus four raised flame tongues
        double yaw = Math.atan2(-k.out.x, k.out.z);
        FxGeometry.boulder(c.add, c.cam, fist, (float) (0.55 * k.r), (float) (0.5 * k.r), (float) (0.55 * k.r), 0.15f,
                k.seed + 1, yaw, p.core(), p.glow(), (float) A);
        for (int i = 0; i < 4; i++) {
            Vec3 base = fist.add(k.u.scale((i - 1.5) * 0.28 * k.r)).add(k.out.scale(0.35 * k.r));
            GaShared.shard(c.add, c, base, base.add(k.out.scale(0.32 * k.r)), 0.10 * k.r, p.core(), p.hot(), A);
        }
        for (int i = 0; i < 4; i++) {
            double a = 2 * Math.PI * i / 4.0 + Math.PI / 4.0;
            Vec3 n = k.inPlane(a).scale(0.6).add(k.out.scale(0.6)).normalize();
            // These tongues are rooted on the core itself, not the ghost fist, so they stay put
            // while the ghost is offset.
            Vec3 root = k.c.add(n.scale(0.55 * k.r));
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp,
                    root.x, root.y, root.z, n, (float) (0.9 * k.r), (float) (0.1 * k.r), p.glow(), p.hot(),
                    (float) (0.7 * k.alpha), (float) (k.t * 0.8 + i * 2.1));
        }
    }

    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        // The cone grows over 120 to 126 (x clamped to 1 after that) and fades over 124 to 128; it
        // starts at the 1.5*full overshoot point the fist slams to.
        if (t < 120 || t > 128) return;
        double x = clamp01((t - 120) / 6.0);
        double fade = 1.0 - ss(124, 128, t);
        Vec3 apex = k.c.add(k.out.scale(1.5 * k.full));
        FxGeometry.cylinder(c.add, c.cam, apex, apex.add(k.out.scale(3.0 * k.full * x)), 0.0f, (float) (2.0 * k.full * x), 12,
                p.hot(), p.core(), (float) (0.70 * fade * density), (float) (0.10 * fade * density));
        for (int i = 0; i < 2; i++) {
            // The second hoop lags the first by 0.25 and both travel 1.4 times faster than the
            // cone, so each reaches the cone tip and vanishes before x hits 1.
            double s = clamp01(x * 1.4 - i * 0.25);
            GaShared.hoop(c.add, c, apex.add(k.out.scale(3.0 * k.full * s)), k.out, (0.4 + 2.0 * s) * k.full,
                    0.18 * k.full, p.hot(), 0.75 * (1.0 - s) * density, 24);
        }
    }

    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) return;
        ringFront(c.add, c, ring, t, c.yFloor() + 0.02, 1.0, p.core(), 0.65 * density, density < 1.0 ? 32 : 64);

        int segs = density < 1.0 ? 24 : 48;
        double y = c.yFloor();
        for (int i = 0; i < segs; i++) {
            double az0 = 360.0 * i / segs, az1 = 360.0 * (i + 1) / segs;
            double r0 = ring.radius(az0, t), r1 = ring.radius(az1, t);
            // A NaN radius means the ring has no front at this azimuth, so the whole wall is
            // abandoned rather than drawing the later segments.
            if (Double.isNaN(r0)) return;
            double a = 0.40 * ring.fade(r0) * density;
            // Segments whose faded alpha is 0.003 or less are skipped to save draw calls.
            if (a <= 0.003) continue;
            FxGeometry.wall(c.add, c.cam, c.atAz(r0, az0, y), c.atAz(r1, az1, y), 1.5f, p.glow(), p.hot(), (float) a, 0.0f);
        }
    }

    // ════════════════════════ inside the storm — the FIST DRIVE ═════════════
    // The gauntlet drives DOWN onto each target, then ground cracks and
    // rising flame tendrils follow.

    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 124 || t > 129) return;
        double x = clamp01((t - 124) / 4.0);
        // A target with m == 0 is topped at its ward radius plus 0.4 above center instead of at
        // top(), so the fist lands on the ward shell.
        Vec3 top = tg.m == 0 ? tg.center().add(0, tg.wardR() + 0.4, 0) : tg.top();
        // The drop is quadratic in x: at x=0 the fist sits 8 blocks above the crown, at x=0.5 it
        // is 6, and at x=1 (t=128) only the 0.45*w knuckle offset remains.
        Vec3 fist = top.add(0, 8.0 * (1 - x * x) + 0.45 * tg.w, 0); // 8 blocks up → knuckles at crown
        // The fade runs from 1 at t=128 to 0 at t=129, so the last drawn tick is fully
        // transparent; t=128.5 gives 0.5.
        double fade = t <= 128 ? 1.0 : 1.0 - (t - 128); // gone on the t=129 tick
        double r = 0.45 * tg.w + 0.15;

        FxGeometry.boulder(c.add, c.cam, fist, (float) r, (float) (r * 0.9), (float) r, 0.15f, tg.seed, tg.index,
                p.core(), p.glow(), (float) (0.85 * fade));
        for (int i = 0; i < 2; i++) { // hot knuckle shards pointing down
            Vec3 base = fist.add((i - 0.5) * r * 0.7, -r * 0.7, 0);
            GaShared.shard(c.add, c, base, base.add(0, -0.35 * r, 0), 0.12 * r, p.core(), p.hot(), 0.85 * fade);
        }
        FxGeometry.cylinder(c.add, c.cam, fist.add(0, 2.4 * r + 1.2, 0), fist.add(0, r * 0.8, 0),
                (float) (0.4 * r), (float) (0.55 * r), 6, p.glow(), p.core(), (float) (0.4 * fade), (float) (0.7 * fade));
        FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp, fist.x, fist.y + r * 0.8, fist.z,
                (float) (1.2 * r + 0.6), (float) (0.6 * r), 0, 0, p.glow(), p.core(), p.hot(),
                (float) (0.6 * fade), (float) (t * 0.9 + tg.index), 4);
    }

    @Override
    public Vec3[] head(GaCtx c, GaTarget tg) {
        double t = c.t;
        // Returning null means no head marker outside t 124 to 128.5.
        if (t < 124 || t > 128.5) return null;
        double x = clamp01((t - 124) / 4.0);
        // The head tracks the same 8*(1-x*x) drop as strike but from tg.top() and without the
        // knuckle offset; it stays valid until t=128.5, half a tick after the fist lands.
        Vec3 h = tg.top().add(0, 8.0 * (1 - x * x), 0);
        return new Vec3[]{h, h.add(0, 2, 0)};
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        // CRACK — ground ridges split outward from the strike point at evenly
        // spaced angles (core + glow ridge spans)
        double t = c.t;
        if (t < 128 || t > 146) return;
        // The cracks fade linearly from full at t=128 to nothing at t=146.
        double x = (t - 128) / 18.0;
        int n = dn(4, density);
        for (int i = 0; i < n; i++) {
            // Each target's crack star is rotated by 0.9 radians per index so neighbouring targets
            // do not line up.
            double a = 2 * Math.PI * i / n + tg.index * 0.9;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = tg.feet.add(side).add(d.scale(0.4 * tg.w + 0.2)).add(0, 0.02, 0);
            Vec3 to = from.add(d.scale(1.2 + 0.6 * tg.w));
            Vec3 off = new Vec3(-d.z, 0, d.x).scale(0.22);
            FxGeometry.ridgeSpan(c.add, c.cam, from, to, off, off.scale(0.4), new Vec3(0, 0.2, 0), new Vec3(0, 0.05, 0),
                    p.core(), p.glow(), (float) (0.8 * (1 - x)), (float) (0.4 * (1 - x)));
        }
    }

    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 124 || t > 129) return;
        double x = clamp01((t - 124) / 4.0);
        double fade = t <= 128 ? 1.0 : 1.0 - (t - 128); // BOOM over by start+5
        // The ring closes from radius 4 to 0.5 with x squared, slowly at first and fast at the
        // end; at x=0.5 it is 3.125.
        double r = lerp(4.0, 0.5, x * x);
        Vec3 at = tg.feet.add(0, 0.05, 0);
        GaShared.ringFlat(c.add, c, at, r, 0.5, p.hot(), 0.75 * fade, 16);
        for (int i = 0; i < 4; i++) { // flame chevrons pointing inward on the closing ring
            // 0.785 is about a quarter pi, placing the four chevrons on the diagonals.
            double a = 2 * Math.PI * i / 4.0 + 0.785;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            chevron(c.add, c, at.add(d.scale(r + 0.4)).add(0, 0.3, 0), d.scale(-1), 0.6, 0.09, p.hot(), 0.8 * fade);
        }
    }

    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        // A widening, fading ground ring at the feet plus rising flame
        // tendrils on either side of the target.
        double t = c.t;
        if (t < 130 || t > 205) return;
        double rf = resFade(t);
        double x = clamp01((t - 130) / 40.0);
        GaShared.ringFlat(c.add, c, tg.feet.add(0, 0.03, 0), lerp(0.6 * tg.w + 0.8, 0.9 * tg.w + 1.6, x), 0.6,
                p.glow(), 0.35 * (1 - x) * density, 12);
        for (int i = 0; i < dn(2, density); i++) {
            // The second tendril starts 5 ticks after the first; each lives 40 ticks, rising 0.03
            // and lengthening 0.02 per tick of age.
            double age = t - 134 - i * 5;
            if (age < 0 || age > 40) continue;
            // Tendril 0 sits on the +x side and tendril 1 on the -x side, 0.4 of the target width
            // out.
            Vec3 base = tg.feet.add((i == 0 ? 0.4 : -0.4) * tg.w, 0.3 + 0.03 * age, 0);
            FxGeometry.tendrilDir(c.add, c.cam, c.camLeft, c.camUp, base.x, base.y, base.z, GaShared.UP,
                    (float) (0.8 + 0.02 * age), 0.18f, (float) (age * 0.2 + i), 0.12f, p.core(), p.hot(),
                    (float) (0.6 * (1 - age / 40.0) * rf), 4);
        }
    }

}
