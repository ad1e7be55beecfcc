package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** Ghost type: fog stream, orbiting souls around a void shell, ground trails,
 *  rising hands and drifting wisps at the targets. */
final class GaGhost extends GaType {
    private static final int VOID = 0xFF07040A;
    private static final int SOUL = 0xFFEAE0FF;
    private static final int FOG = 0xFF3A3052;
    /**
     * Separate palette returned by basePalette, with a darker second colour than the active
     * palette and no void or soul entries.
     */
    private final GaPalette base = GaPalette.of(0xFFF6F1FF, 0xFF7E62C8, 0xFF7E62C8, 0xFF0C0A1E);

    GaGhost() {
        super("ghost", GaPalette.of(0xFFF6F1FF, 0xFFD6CAFA, 0xFF7E62C8, 0xFF0C0A1E, VOID, SOUL),
            RigGestures.Reaction.COWER, 0.93F, Route.FROM_GROUND, 39, 174, 92, 60, 48,
            14, 36, 17, 16);
    }

    /**
     * Overrides the default base palette with the darker one above.
     */
    @Override public GaPalette basePalette() { return base; }

    /** A soft soul strand spiralling up and outward from the source. */
    @Override
    public void bloom(GaCtx c, GaStream s, double alpha) {
        if (alpha <= 0.003) return;
        double k = ss(0, 1, s.bloomK);
        Vec3 u = GaShared.perp(s.dir);
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double f = i / 5.0;
            double a = f * Math.PI * 1.5 * k + c.t * 0.05;   // drifts over time
            pts[i] = s.src.add(u.scale(Math.cos(a) * 2.0 * f))
                          .add(0, Math.sin(a) * 2.0 * f + f * 2.5, 0);
        }
        GaShared.soft(c.add, c, pts, 1.6, 0.6, SOUL, p.glow(), 0.70 * alpha, 0.20 * alpha);
    }

    /** Two fog ribbons, a wavering bright thread and a shard at the head. */
    @Override
    public void stream(GaCtx c, GaStream s, double alpha) {
        // Both fog ribbons go to the fogAfter layer; the second ribbon is narrower and darker,
        // fading toward VOID.
        streamRibbon(c.fogAfter, c, s, 10, 1.6, 0.8, FOG, FOG, 0.20 * alpha, false);
        streamRibbon(c.fogAfter, c, s, 10, 1.0, 0.5, FOG, VOID, 0.40 * alpha, false);
        // Seeding by the stream means each stream's thread is in a different wave phase.
        double curl = c.t * 0.04 + s.seed % 11;
        Vec3[] pts = bent(s, 9,
            f -> 0.5 * c.lineScale * Math.sin(f * Math.PI * 2 + curl), GaShared.UP);
        streamNodes(c.add, c, pts, 0.7, 0.35, SOUL, p.glow(), 0.75 * alpha, true);
        Vec3 h = s.at(1.0), tan = s.tangent(1.0);
        GaShared.shard(c.add, c, h.subtract(tan.scale(0.3 * c.lineScale)),
            h.add(tan.scale(0.5 * c.lineScale)), 0.16 * c.lineScale, p.glow(), SOUL, 0.85 * alpha);
    }

    /** One soul: a soft strand on its own tilted orbit around the core, led by a shard. */
    private void soul(GaCtx c, GaCore k, int i, int count, double radius, double speed, double alpha) {
        double a0 = Math.PI * 2 * i / count + k.t * speed;
        // Each soul index gets a different tilt angle, so the orbits do not line up; overcharge
        // passes indices 6 to 9 to keep its tilts distinct from the core's souls.
        Vec3 axis = GaShared.rotAxis(k.out, k.u, 0.5 + 0.35 * i).normalize();
        Vec3 pu = GaShared.perp(axis);
        Vec3 pv = axis.cross(pu).normalize();
        Vec3[] pts = new Vec3[7];
        for (int j = 0; j < 7; j++) {
            // Trailing points lag the head by 0.16 rad each against the spin direction, so pts[0]
            // is the leading point and the shard direction pts[0] - pts[1] points forward.
            double a = a0 - Math.copySign(j * 0.16, speed);   // trailing, not spiralled
            pts[j] = k.c.add(pu.scale(Math.cos(a) * radius)).add(pv.scale(Math.sin(a) * radius));
        }
        GaShared.soft(c.add, c, pts, 0.28 * k.full, 0.08 * k.full, SOUL, p.glow(), 0.85 * alpha, 0.10 * alpha);
        Vec3 h = pts[0];
        Vec3 d = pts[0].subtract(pts[1]);
        d = d.lengthSqr() < 1e-8 ? axis : d.normalize();
        GaShared.shard(c.add, c, h.subtract(d.scale(0.10 * k.full)), h.add(d.scale(0.25 * k.full)),
            0.10 * k.full, p.glow(), SOUL, 0.90 * alpha);
    }

    /** Void shell drawn after the fog, a camera-facing glow ring and six orbiting souls. */
    @Override
    public void core(GaCtx c, GaCore k) {
        double alpha = k.alpha;
        GaShared.shell(c.fogAfter, c, k.c, k.out, k.r, 4, 12, VOID, VOID, 0.9 * alpha, 0.9 * alpha);
        Vec3 view = c.cam.subtract(k.c);
        // Ring faces the camera; when the camera is at the core centre it falls back to the out
        // axis to avoid normalizing a near-zero vector.
        GaShared.hoop(c.add, c, k.c, view.lengthSqr() < 1e-6 ? k.out : view.normalize(),
            1.08 * k.r, 0.16 * k.full, p.glow(), 0.85 * alpha * Math.min(1.0, k.bright), 24);
        double r = lerp(1.5, 1.1, k.clench) * k.r;
        for (int i = 0; i < k.n(6); i++) soul(c, k, i, 6, r, 0.12, alpha);
    }

    /** Outer ring of souls spinning the other way, around a wider faint shell. */
    @Override
    public void overcharge(GaCtx c, GaCore k) {
        double alpha = k.alpha;
        double r = lerp(1.75, 1.25, k.clench) * k.r;
        for (int i = 0; i < 4; i++) soul(c, k, i + 6, 4, r, -0.10, 0.85 * alpha);
        // The shell radius is capped by shellCap around the core.
        GaShared.shell(c.fogAfter, c, k.c, k.out, Math.min(1.4 * k.r, c.shellCap(k.c)), 2, 12, VOID, p.deep(), 0.30 * alpha, 0.30 * alpha);
    }

    /** The void shell swells outward with a glow ring at its edge, then fades. */
    @Override
    public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120 || t > 127) return;
        double x = (t - 120) / 7.0;
        // Grows from 1 to 3 full radii, capped by shellCap so the swelling shell cannot exceed it.
        double r = Math.min(lerp(k.full, 3.0 * k.full, ss(0, 1, x)), c.shellCap(k.c));
        GaShared.shell(c.fogAfter, c, k.c, k.out, r, 3, 12, VOID, p.deep(), 0.6 * (1 - x), 0.6 * (1 - x));
        Vec3 view = c.cam.subtract(k.c);
        GaShared.hoop(c.add, c, k.c, view.lengthSqr() < 1e-6 ? k.out : view.normalize(),
            r * 1.04, 0.20 * k.full, p.glow(), 0.8 * (1 - x) * density, 24);
    }

    /** A dark smear diving into the ground at release, then a dark ring front. */
    @Override
    public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (t >= 120 && t <= 123) {
            // Time is clamped to 122, so the dive point stays fixed during the last tick while the
            // smear fades out.
            Vec3 d = GaShared.dive(c, c.release, Math.min(t, 122));
            if (d != null)
                GaShared.soft(c.fogAfter, c, new Vec3[] { d.add(0, 3, 0), d.add(0, 1.5, 0), d },
                    1.4, 0.8, VOID, VOID, 0, 0.70 * (1 - ss(122, 123, t)));
        }
        // Drawn every tick this hook runs, before the ring-alive check, so it does not depend on
        // the ring.
        GaShared.nexusFlare(c, p.glow(), density);
        if (!ring.alive(t)) return;
        ringFront(c.fogBefore, c, ring, t, c.yFloor() + 0.03, 1.1, VOID, 0.55 * density, density < 1 ? 24 : 48);
    }

    /** A dark trail creeping along the ground toward the target, with a glowing rim. */
    @Override
    public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 122 || t > 134) return;
        double head = GaShared.groundHead(c, tg, Math.min(t, 128));
        if (head < 0) return;
        double fade = 1 - ss(129, 134, t);
        final int n = 8;
        Vec3[] pts = new Vec3[n];
        // The trail covers the last 7 units of ground behind the head, starting no earlier than 0.
        double back = Math.max(0, head - 7.0);
        // Lifted by 0.02 above the ground, with the rim a further 0.03 above, so the layers draw
        // in a fixed order.
        for (int i = 0; i < n; i++) pts[i] = GaShared.ground(c, tg, lerp(back, head, i / (n - 1.0))).add(0, 0.02, 0);
        GaShared.strand(c.fogBefore, c, pts, 0.40, 1.0, VOID, VOID, 0.10 * fade, 0.60 * fade);
        Vec3[] rim = new Vec3[n];
        for (int i = 0; i < n; i++) rim[i] = pts[i].add(0, 0.03, 0);
        GaShared.strand(c.add, c, rim, 0.06, 0.14, p.glow(), p.glow(), 0.10 * fade, 0.60 * fade);
    }

    /** A ghostly forearm rising beside the body with three fingers curling inward. */
    private void hand(GaCtx c, GaTarget tg, Vec3 side, int which, double rise, double grasp, double alpha) {
        Vec3 radial = c.radialDir(tg.feet);
        // Horizontal perpendicular to the radial direction; which = 0 and which = 1 put the hands
        // on opposite sides.
        Vec3 sideDir = new Vec3(-radial.z, 0, radial.x).scale(which == 0 ? 1 : -1);
        Vec3 base = tg.feet.add(side).add(sideDir.scale(0.55 * tg.w + 0.5));
        Vec3 palmTop = base.add(0, (0.4 + 0.5 * tg.h) * rise, 0);
        Vec3 in = sideDir.scale(-1.0);
        FxGeometry.cylinder(c.add, c.cam, base, palmTop, (float) (0.18 + 0.08 * tg.w),
            (float) (0.24 + 0.08 * tg.w), 6, SOUL, p.glow(), (float) (0.35 * alpha), (float) (0.70 * alpha));
        for (int f = 0; f < 3; f++) {
            // grasp blends each finger from straight up (0) to leaning inward (1); the three
            // fingers are splayed along the radial direction.
            Vec3 lean = GaShared.UP.scale(1.0 - grasp).add(in.scale(grasp))
                .add(radial.scale((f - 1) * 0.35)).normalize();
            Vec3 root = palmTop.add(radial.scale((f - 1) * 0.15));
            FxGeometry.tendrilDir(c.add, c.cam, c.camLeft, c.camUp, root.x, root.y, root.z,
                lean, (float) ((0.35 + 0.35 * tg.h) * rise), 0.06f,
                (float) (f * 1.3 + c.t * 0.1), 0.09f, SOUL, p.glow(), (float) (0.80 * alpha), 4);
        }
    }

    @Override
    public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 172) return;
        // Rises over t = 128 to 132 and sinks again over t = 150 to 172.
        double rise = ss(128, 132, t) * (1 - ss(150, 172, t));
        double grasp = ss(130, 140, t);
        double alpha = t < 160 ? 1 : resFade(t);
        for (int i = 0; i < dn(2, density); i++) hand(c, tg, side, i, rise, grasp, alpha);
    }

    /** A soul falling from high above onto the target's head. */
    @Override
    public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 122 || t > 129) return;
        double x = clamp01((t - 122) / 6.0);                  // 0..1 descent
        // Fades over one tick after landing; at t = 129 the alpha reaches 0.
        double fade = t <= 128 ? 1 : 1 - (t - 128);
        Vec3 top = tg.top();
        // head drops from high above, drifting in sideways
        Vec3 head = top.add(1.5 * (1 - x), 14.0 * (1 - x * x), 0);
        // wavering tail above the head, plus a shard at the head
        Vec3[] pts = new Vec3[7];
        for (int j = 0; j < 7; j++) {
            double f = j / 6.0;
            pts[j] = head.add(0.5 * Math.sin(f * 4.0 + t * 0.3), 1.6 * f, 0.4 * Math.cos(f * 3.0));
        }
        GaShared.soft(c.add, c, pts, 0.50, 0.15, SOUL, p.glow(), 0.90 * fade, 0.10 * fade);
        GaShared.shard(c.add, c, head.add(0, 0.2, 0), head.add(0, -0.5, 0), 0.16, p.glow(), SOUL, 0.95 * fade);
    }

    /** Two wavering wisps slowly rising beside the target. */
    @Override
    public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 140 || t > 210) return;
        double rf = resFade(t);
        for (int i = 0; i < dn(2, density); i++) {
            // The second wisp starts 6 ticks later; it rises 0.04 per tick, about 2.8 units by t =
            // 210.
            double age = t - 140 - i * 6;
            if (age < 0) continue;
            Vec3 base = tg.feet.add((i == 0 ? 0.4 : -0.4) * tg.w, 0.3 + 0.04 * age, 0.2 * (i == 0 ? 1 : -1));
            Vec3[] pts = new Vec3[5];
            for (int j = 0; j < 5; j++) {
                double f = j / 4.0;
                pts[j] = base.add(0.3 * Math.sin(t * 0.08 + f * 3.0 + i), 1.0 * f, 0.3 * Math.cos(t * 0.06 + f * 2.0));
            }
            GaShared.soft(c.add, c, pts, 0.35, 0.15, SOUL, p.glow(), 0.60 * rf, 0.05);
        }
    }
}
