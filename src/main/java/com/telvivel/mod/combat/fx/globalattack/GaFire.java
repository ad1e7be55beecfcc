/*
 * Draws a fire-themed global attack by emitting geometry through c.add, one override per stage of
 * the attack. Most stages gate themselves on windows of c.t: erupt draws for t 120 to 130, strike
 * until 128.5, impact for 128 to 142, secondWave for 122 to 129 and residue for 129 to 200, so the
 * stages overlap and follow one shared clock. Colours come from p.core(), p.hot() and p.glow().
 * The limb helper gives core and overcharge their tilted directions on the corona disc.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** Fire global attack: flame tongues around the core, flame licks and embers. */
final class GaFire extends GaType {
    GaFire() { super("fire", GaPalette.of(0xFFFFF3CC, 0xFFFFA040, 0xFFE8502E, 0xFF5A1206),
            RigGestures.Reaction.SCORCH, 0.96f, Route.FROM_CORE, 46, 166, 96, 132, 240, 26, 16, 25, 28); }

    // Ring of embers around the stream source, closing in as the bloom progresses.
    @Override public void bloom(GaCtx c, GaStream s, double a) {
        // Alpha at or below 0.003 draws nothing.
        if (a <= 0.003) return;
        // u and v span the plane across the stream direction, so the ember ring circles the stream
        // axis.
        Vec3 u = GaShared.perp(s.dir);
        Vec3 v = s.dir.cross(u).normalize();
        for (int i = 0; i < 6; i++) {
            // Six embers sit 60 degrees apart, and s.seed % 7, taken as radians, rotates the whole
            // ring per stream.
            double ang = Math.PI * 2 * i / 6 + (s.seed % 7);
            // The radius is 3.8 when ss(0, 1, s.bloomK) is 0 and shrinks to 0.6 when it reaches 1.
            double r = 3.2 * (1 - ss(0, 1, s.bloomK)) + 0.6;
            Vec3 at = s.src.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
            // This is the circle's tangent at ang, plus 0.6 of GaShared.UP so each ember also
            // leans upward.
            Vec3 dir = u.scale(-Math.sin(ang)).add(v.scale(Math.cos(ang))).add(GaShared.UP.scale(0.6));
            sliver(c.add, c, at, dir, 1.4, 0.15, p.core(), p.hot(), a);
        }
    }

    // Dense ribbon plus a slow tongue-helix hugging it.
    @Override public void stream(GaCtx c, GaStream s, double a) {
        // A wide pass at 0.22 of the alpha goes down first, then a narrow full-alpha pass on top.
        streamRibbon(c.add, c, s, 14, 0.72, 0.24, p.glow(), p.glow(), 0.22 * a, false);
        streamRibbon(c.add, c, s, 14, 0.30, 0.10, p.hot(), p.core(), a, false);
        double spin = c.t * 0.35;
        for (int i = 0; i < 10; i++) {
            // f takes the midpoints of ten equal segments, 0.05 to 0.95, so no sliver sits exactly
            // on either end.
            double f = (i + 0.5) / 10.0;
            Vec3 at = s.at(f);
            Vec3 tan = s.tangent(f);
            Vec3 u = GaShared.perp(tan);
            Vec3 v = tan.cross(u).normalize();
            // The helix makes 2.5 turns along the stream, and c.t * 0.35 turns it over time.
            double ang = f * 2.5 * Math.PI * 2 + spin;
            // The helix narrows from 1.2 at the source to 0.3 at the end. For example, f = 0.55
            // gives 0.705 before c.lineScale is applied.
            double r = lerp(1.2, 0.3, f) * c.lineScale;
            Vec3 pos = at.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
            // The tangent plus half the circular direction slants each sliver along the helix.
            Vec3 dir = tan.add(u.scale(-Math.sin(ang) * 0.5)).add(v.scale(Math.cos(ang) * 0.5));
            double len = lerp(0.6, 0.25, f) * c.lineScale;
            // Width is a ninth of the length, and alpha also falls off by GaStream.tailFade(f).
            sliver(c.add, c, pos, dir, len, len / 9, p.core(), p.hot(), a * GaStream.tailFade(f));
        }
    }

    // A coronal direction on the corona disc (core-local radial axes).
    private static Vec3 limb(GaCore k, double ang, double tilt) {
        Vec3 d = k.inPlane(ang);
        // Tilt blends in k.out weighted by sin(ang), so one half of the disc rises and the other
        // sinks. At zero tilt this is just the in-plane direction.
        return d.scale(Math.cos(tilt)).add(k.out.scale(Math.sin(tilt) * Math.sin(ang))).normalize();
    }

    // Corona of flickering tongues, stubbier as it clenches down.
    @Override public void core(GaCtx c, GaCore k) {
        double A = k.alpha;
        // B caps brightness at 1. The rim uses max(B, 0.75), so for k.bright = 0.5 (B = 0.375) it
        // still uses 0.75.
        double B = Math.min(1, 0.75 * k.bright);
        GaShared.rimShell(c.add, c, k.c, k.r, 4, 12, p.hot(), p.core(), 0.85 * A * Math.max(B, 0.75));
        double tilt = Math.toRadians(25);
        // Angles always divide by 8, so if k.n(8) returns fewer, the tongues keep 45-degree
        // spacing and leave a gap.
        for (int i = 0; i < k.n(8); i++) {
            double ang = Math.PI * 2 * i / 8 + k.t * 0.02;
            Vec3 n = limb(k, ang, tilt);
            // Roots sit at 0.95 of the radius, just inside the rim shell.
            Vec3 root = k.c.add(n.scale(k.r * 0.95));
            // flick stays in 0 to 1, and the i * 1.9 phase keeps neighbouring tongues out of step.
            double flick = 0.5 + 0.5 * Math.sin(k.t * 0.7 + i * 1.9);
            // Length runs from 0.6 to 1.1 radii with flick, then is pulled toward 0.3 by k.clench.
            // For example, flick 1 and clench 0.5 give 0.7 radii.
            double len = lerp(lerp(0.6, 1.1, flick), 0.3, k.clench) * k.r;
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp, root.x, root.y, root.z, n,
                    (float) len, (float) (0.13 * k.r), p.glow(), p.hot(), (float) (0.8 * A),
                    (float) (k.t * 0.6 + i));
        }
        // Low-contrast loop tongues.
        for (int j = 0; j < k.n(2); j++) {
            // The two loops start half a turn apart (0.3π and 1.3π), and each spans 0.75 radians.
            double a0 = Math.PI * (0.3 + j) + k.t * 0.01;
            double a1 = a0 + 0.75;
            Vec3[] pts = new Vec3[12];
            for (int i = 0; i < 12; i++) {
                double f = i / 11.0;
                Vec3 d = limb(k, lerp(a0, a1, f), -tilt * 0.5);
                // sin(πf) is zero at both ends, so each loop rises off the surface and returns to
                // it. It peaks at 0.9r, or 0.36r when fully clenched.
                double h = Math.sin(Math.PI * f) * 0.9 * k.r * (1 - 0.6 * k.clench);
                pts[i] = k.c.add(d.scale(k.r + h));
            }
            GaShared.strand(c.add, c, pts, 0.16 * k.full, 0.16 * k.full, p.core(), p.core(), 0.6 * A, 0.6 * A);
        }
    }

    // Crown of tongues arcing outward plus a hoop facing the camera.
    @Override public void overcharge(GaCtx c, GaCore k) {
        double A = k.alpha;
        double tilt = Math.toRadians(-35);   // tongues arc outward
        for (int i = 0; i < 6; i++) {
            // Six tongues, offset by 0.3, turn against the core's tongues (minus 0.015 per t,
            // against plus 0.02).
            double ang = Math.PI * 2 * i / 6 + 0.3 - k.t * 0.015;
            Vec3 n = limb(k, ang, tilt);
            Vec3 root = k.c.add(n.scale(k.r * 0.95));
            double flick = 0.5 + 0.5 * Math.sin(k.t * 0.55 + i * 2.3);
            // Length swings between 0.975 and 1.3 radii with flick before clench pulls it toward
            // 0.35.
            double len = lerp(1.3 * (0.75 + 0.25 * flick), 0.35, k.clench) * k.r;
            FxGeometry.flameTongueDir(c.add, c.cam, c.camLeft, c.camUp, root.x, root.y, root.z, n,
                    (float) len, (float) (0.15 * k.r), p.glow(), p.hot(), (float) (0.7 * A),
                    (float) (k.t * 0.5 + i * 3));
        }
        // The hoop faces the camera. If the camera sits at the core centre, normalize would be
        // degenerate, so k.out is used instead.
        Vec3 view = c.cam.subtract(k.c);
        GaShared.hoop(c.add, c, k.c, view.lengthSqr() < 1.0e-6 ? k.out : view.normalize(),
                Math.min(1.5 * k.r, c.shellCap(k.c) + 1.0), 0.25 * k.full, p.glow(), 0.35 * A, 24);
    }

    // Flame licks flung outward from the core that shrink and fade.
    @Override public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        if (t < 120 || t > 130) return;
        // x runs 0 to 1 across the window, so t = 125 gives 0.5.
        double x = (t - 120) / 10.0;
        int n = dn(12, density);
        for (int i = 0; i < n; i++) {
            // Dividing by n keeps the licks evenly spaced for whatever count dn returns.
            double ang = Math.PI * 2 * i / n + 0.4;
            Vec3 d = new Vec3(Math.sin(ang), 0, Math.cos(ang));
            // i % 3 steps the roots up by 0, 0.35 or 0.7 of k.full.
            double lift = (i % 3) * 0.35 * k.full;
            // Roots move out from k.full toward 3.2 k.full as ss(0.0, 0.5, x) rises, then are
            // lowered by 0.3 k.full.
            Vec3 root = k.c.add(d.scale(k.full * (1 + 2.2 * ss(0.0, 0.5, x)))).add(0, lift - 0.3 * k.full, 0);
            // Height falls linearly to zero at x = 1. Math.max(1, k.full) stops small cores from
            // scaling the licks below their base size.
            double h = (1.2 + 1.2 * rnd(k.seed, i)) * (1 - x) * Math.max(1, k.full);
            // The lean offsets are 0.8 of the height along d, so taller licks lean further
            // outward.
            FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp, root.x, root.y, root.z,
                    (float) h, (float) (0.5 * k.full), (float) (d.x * h * 0.8), (float) (d.z * h * 0.8),
                    p.glow(), p.core(), p.hot(), (float) (0.85 * (1 - x)), (float) (t * 0.8 + i), 4);
        }
    }

    // Expanding ring: a flame wall plus flame licks leaning outward.
    @Override public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) return;
        // Density below 1 halves both the wall segments and the lick count.
        int segs = density < 1 ? 24 : 48;
        double y = c.yFloor();
        for (int i = 0; i < segs; i++) {                     // the wall itself
            double az0 = 360.0 * i / segs, az1 = 360.0 * (i + 1) / segs;
            double r0 = ring.radius(az0, t), r1 = ring.radius(az1, t);
            // A NaN radius ends the whole call, so the licks below are skipped as well.
            if (Double.isNaN(r0)) return;
            double a = 0.5 * ring.fade(r0) * density;
            FxGeometry.wall(c.add, c.cam, c.atAz(r0, az0, y), c.atAz(r1, az1, y), 1.2f, p.glow(), p.core(), (float) a, 0f);
        }
        int licks = density < 1 ? 12 : 24;
        for (int i = 0; i < licks; i++) {
            // The half-step offset places each lick midway between wall joints.
            double az = 360.0 * (i + 0.5) / licks;
            double r = ring.radius(az, t);
            if (Double.isNaN(r)) return;
            double a = 0.85 * ring.fade(r) * density;
            // Licks below 0.003 alpha are skipped, and the loop goes on.
            if (a <= 0.003) continue;
            Vec3 at = c.atAz(r, az, y);
            Vec3 out = c.radialDir(at);
            double h = 1.0 + 0.6 * rnd(c.seed, 300 + i);
            FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp, at.x, at.y, at.z,
                    (float) h, 0.55f, (float) (out.x * 0.4), (float) (out.z * 0.4),
                    p.glow(), p.core(), p.hot(), (float) a, (float) (t * 0.9 + i * 1.7), 4);
        }
    }

    // Shell on the incoming head with a trail and molten flecks drifting off it.
    @Override public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t > 128.5) return;
        Vec3 h = GaShared.fromCore(c, tg, t);
        if (h == null) return;
        Vec3[] trail = GaShared.fromCoreBack(c, tg, t, 3.5, 8);   // comet tail behind the head
        // The tail widens from 0.05 to 0.5 and brightens from 0.15 to 0.85 toward the head.
        if (trail != null) GaShared.strand(c.add, c, trail, 0.05, 0.5, p.glow(), p.core(), 0.15, 0.85);
        GaShared.shell(c.add, c, h, GaShared.UP, 0.35, 2, 8, p.core(), p.hot(), 0.95, 0.95);
        if (trail != null)
            for (int i = 0; i < 3; i++) {
                // The flecks come from trail points 2, 4 and 6, or from the last point when the
                // trail is shorter.
                Vec3 at = trail[(2 + i * 2 < trail.length) ? 2 + i * 2 : trail.length - 1];
                // drift grows by 0.15 per unit of t past 122, so t = 126 gives 0.6.
                double drift = (t - 122) * 0.15;
                // The seeded sideways parts plus a fixed 0.6 upward part give each fleck its own
                // upward-leaning direction.
                Vec3 d = new Vec3(srnd(tg.seed, 40 + i), 0.6, srnd(tg.seed, 50 + i)).normalize();
                Vec3 pos = at.add(d.scale(drift));
                sliver(c.add, c, pos, d, 0.5, 0.05, p.core(), p.hot(), 0.8);
            }
    }

    // Tall flame licks on the ground to either side of the target.
    @Override public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128 || t > 142) return;
        // x spans the 14-unit window from 0 to 1.
        double x = (t - 128) / 14.0;
        // The spacing grows from 0.5 to 0.9 tg.w + 2 over the first 10 units, then holds.
        double ringR = lerp(0.5, 0.9 * tg.w + 2.0, clamp01((t - 128) / 10.0));
        Vec3 right = GaShared.rightOf(c, tg);
        for (int i = 0; i < dn(2, density); i++) {
            // i = 0 goes to the right of the target and every other i to the left, at 0.8 of
            // ringR, raised 0.02.
            Vec3 at = tg.feet.add(right.scale((i == 0 ? 1 : -1) * ringR * 0.8)).add(side).add(0, 0.02, 0);
            // Height peaks at x of about 0.357 (t ≈ 133) and returns to zero from x ≈ 0.714 on.
            double h = 0.8 * tg.h * Math.sin(Math.PI * Math.min(1, x * 1.4));
            if (h < 0.1) continue;
            FxGeometry.flameLick(c.add, c.cam, c.camLeft, c.camUp, at.x, at.y, at.z,
                    (float) h, (float) (0.35 * tg.w + 0.2), 0, 0, p.glow(), p.core(), p.hot(),
                    (float) (0.85 * (1 - x)), (float) (t * 0.9 + i * 2), 4);
        }
    }

    // A head falling from the sky onto the target, with a vertical tail.
    @Override public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 122 || t > 129) return;
        // Clamping t to 128 freezes the head at its landing point for the final fade.
        Vec3 h = GaShared.skyFall(c, tg, Math.min(t, 128), 30.0);
        if (h == null) return;
        // fade drops linearly from 1 to 0 between t = 128 and 129.
        double fade = t <= 128 ? 1 : 1 - (t - 128);
        Vec3[] tail = new Vec3[10];                        // comet tail above the falling head
        // Tail points run from 5 units above the head (i = 0) down to the head (i = 9).
        for (int i = 0; i < 10; i++) tail[i] = h.add(0, 5.0 * (1 - i / 9.0), 0);
        GaShared.strand(c.add, c, tail, 0.05, 0.55, p.glow(), p.core(), 0.10 * fade, 0.85 * fade);
        GaShared.shell(c.add, c, h, GaShared.UP, 0.4, 2, 8, p.core(), p.hot(), 0.95 * fade, 0.95 * fade);
    }

    // Embers rising from around the target's feet, plus a fading ring on the ground.
    @Override public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 129 || t > 200) return;
        double rf = resFade(t);
        int n = dn(6, density);
        for (int i = 0; i < n; i++) {
            // One ember is born every 3 units from t = 129, and each lives 20 units plus up to 14
            // more from rnd.
            double born = 129 + i * 3.0;
            double life = 20 + 14.0 * rnd(tg.seed, 60 + i);
            double age = t - born;
            // Embers are skipped before birth and after their life ends.
            if (age < 0 || age > life) continue;
            double a = Math.PI * 2 * rnd(tg.seed, 70 + i);
            Vec3 base = tg.feet.add(Math.cos(a) * 0.5 * tg.w, 0.2, Math.sin(a) * 0.5 * tg.w);
            // Each ember rises 0.09 per unit of age (age 10 gives 0.9) and sways 0.18 sideways.
            Vec3 at = base.add(0.18 * Math.sin(age * 0.3 + i), 0.045 * age * 2.0, 0.18 * Math.cos(age * 0.27 + i));
            // Alpha fades linearly over the ember's life and is scaled by resFade(t).
            sliver(c.add, c, at, new Vec3(0.2 * Math.cos(age * 0.3), 1, 0.2 * Math.sin(age * 0.3)), 0.22, 0.03,
                    p.core(), p.hot(), 0.85 * (1 - age / life) * rf);
        }
        if (t < 186) {   // ring under the feet, fading out
            // x is clamped, so the ring is at full strength from 129 to 130, then fades out over
            // 56 units until 186.
            double x = clamp01((t - 130) / 56.0);
            GaShared.ringFlat(c.add, c, tg.feet.add(0, 0.025, 0), 0.6 * tg.w + 0.8, 0.5, p.glow(), 0.35 * (1 - x) * density, 16);
        }
    }
}
