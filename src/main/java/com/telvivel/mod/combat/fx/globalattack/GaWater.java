/*
 * Draws the water variant of the global attack through the phase hooks it overrides from GaType,
 * each reading the shared tick c.t. The constructor hands GaType the id, a four-colour palette, a
 * knockdown reaction and a route, and later phases read colours back through p. core and
 * overcharge both derive their rotation from swirl(k.t), so the shell wobble follows the core's
 * whirlpool. Carrier draws the expanding wall from GaRing radii, while strike, impact, secondWave
 * and residue run per target and each returns early outside its own tick window.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * Global Attack — WATER. A tidal wall that rolls out over the ground, then rises and
 * crashes down onto each victim as foam.
 */
final class GaWater extends GaType {

    GaWater() {
        super("water", GaPalette.of(0xFFE6FBFF, 0xFF5CC4FF, 0xFF2A9FD6, 0xFF0A3A72),
            RigGestures.Reaction.KNOCKDOWN, 0.94F,
            Route.RING, 55, 136, 52, 72, 128, 28, 8, 22, 28);
    }

    @Override public void bloom(GaCtx c, GaStream s, double a) {
        // Skips all draw calls once the alpha factor is too small to be visible.
        if (a <= 0.003) return;
        // Once the ss term reaches 1, rise is 5.5, so the column runs from 5.5 above the source
        // down to 3.3 below it.
        double rise = 0.5 + 5.0 * ss(0.0, 1.0, s.bloomK);
        GaShared.soft(c.add, c, new Vec3[]{
            s.src.add(0, rise, 0), s.src, s.src.add(0, -rise * 0.6, 0)
        }, 1.6, 0.8, p.hot(), p.core(), 0.5 * a, 0.2 * a);
    }

    // ================================================================= 02 STREAM
    // Two counter-phased wavy bands along the stream, plus hoops drifting from source to tail.
    @Override public void stream(GaCtx c, GaStream s, double a) {
        streamRibbon(c.add, c, s, 14, 1.0, 0.7, p.glow(), p.glow(), 0.2 * a, true);
        double len = s.length(), t = c.t;
        for (int b = 0; b < 2; b++) {
            // The sign flip mirrors the second band across the stream, so the two sine offsets
            // along UP are always opposite. With lineScale 1, one band sits at +0.35 where the
            // other sits at -0.35. Using k*1.5*len makes longer streams carry more waves, and
            // -0.15*t makes them travel.
            double sign = b == 0 ? 1.0 : -1.0;
            Vec3[] body = bent(s, 14, k -> sign * 0.35 * c.lineScale * Math.sin(k * 1.5 * len - 0.15 * t),
                GaShared.UP);
            streamNodes(c.add, c, body, 0.28, 0.2, b == 0 ? p.core() : p.hot(), b == 0 ? p.core() : p.hot(), 0.85 * a, false);
        }
        for (int k = 0; k < 2; k++) {
            // The two hoops start half a stream apart and only begin drifting after leaveAt, at
            // 0.045 per tick, wrapping with % 1.0. For example, 10 ticks after leaving, f is 0.45
            // and 0.95.
            double f = ((double) k / 2 + Math.max(0.0, t - s.leaveAt) * 0.045) % 1.0;
            // The hoop radius shrinks toward the tail and its alpha follows tailFade, so a hoop
            // wrapping from 1 back to 0 is faint at the moment it jumps.
            GaShared.hoop(c.add, c, s.at(f), s.tangent(f), lerp(0.8, 0.35, f) * c.lineScale, 0.10,
                p.hot(), 0.6 * a * GaStream.tailFade(f), 8);
        }
    }

    // ================================================================= 03 CORE
    // Swirl phase: steady rotation that speeds up between t = 116 and t = 124.
    private static double swirl(double k) {
        // The base rate is 0.18 per tick, plus 0.17 more between 116 and 124; past 124 the extra
        // term stays fixed at 1.36. Example: k=120 gives 21.6+0.68=22.28, and k=130 gives
        // 23.4+1.36=24.76.
        return 0.18 * k + 0.17 * Math.max(0.0, Math.min(k, 124.0) - 116.0);
    }

    @Override public void core(GaCtx c, GaCore k) {
        // tr is capped at 1, so a brightness above 1 cannot push the band alpha past 0.7*a.
        double a = k.alpha, tr = Math.min(1.0, k.bright);
        // spherical tidal body, two tinted halves for depth
        GaShared.band(c.add, c, k.c, k.out, k.r, -Math.PI / 2, 0, 2, 12, p.deep(), p.core(), 0.55 * a, 0.7 * a * tr);
        // The upper half swaps the colour order and the alpha order, mirroring the lower half's
        // gradient across the equator.
        GaShared.band(c.add, c, k.c, k.out, k.r, 0, Math.PI / 2, 2, 12, p.core(), p.deep(), 0.7 * a * tr, 0.55 * a);
        double sw = swirl(k.t);
        // whirlpool spirals running from the back pole toward the forward pole
        for (int i = 0; i < k.n(2); i++) {
            // Every spiral starts at the same back-pole point, and the phase offset of PI*i sets
            // successive spirals half a turn apart.
            Vec3 start = k.c.subtract(k.out.scale(k.r * 0.95));
            FxGeometry.spiralDir(c.add, c.cam, start.x, start.y, start.z, k.out, (float) (k.r * 1.04),
                (float) (1.9 * k.r), 1.0F, (float) (sw + Math.PI * i), (float) (0.16 * k.r), p.hot(),
                (float) (0.7 * a), 24, 1.0F);
        }
        // central funnel at the forward pole, reaching deeper as the core clenches
        double reach = lerp(0.9, 1.35, k.clench);
        Vec3 fwdPole = k.c.add(k.out.scale(k.r * 0.95));
        // The funnel runs from 0.9r ahead of the forward pole back into the body by r*(reach-0.9),
        // which is 0 at reach 0.9 and 0.45r at reach 1.35. The helix narrows from 0.9r to 0.1r and
        // turns at -1.3 times the swirl, against the spirals.
        Vec3[] funnel = helix(fwdPole.add(k.out.scale(k.r * 0.9)), fwdPole.subtract(k.out.scale(k.r * (reach - 0.9))),
            0.9 * k.r, 0.1 * k.r, 2.0, -sw * 1.3, 25);
        GaShared.strand(c.add, c, funnel, 0.12 * k.full, 0.05 * k.full, p.core(), p.hot(), 0.55 * a, 0.8 * a);
        // equator hoop
        GaShared.hoop(c.add, c, k.c, k.out, 1.3 * k.r, 0.18 * k.full, p.hot(), 0.4 * a, 16);
    }

    // ================================================================= 04 OVERCHARGE
    @Override public void overcharge(GaCtx c, GaCore k) {
        // The shell radius is 1.45r unless c.shellCap(k.c) gives a smaller limit.
        double a = k.alpha, r = Math.min(1.45 * k.r, c.shellCap(k.c));
        // The axis is out plus 0.35 of u rotated by -0.6 times the core swirl, so the shell tilt
        // circles out as the whirlpool turns.
        Vec3 axis = GaShared.rotAxis(k.u, k.out, -swirl(k.t) * 0.6).scale(0.35).add(k.out).normalize();
        GaShared.shell(c.add, c, k.c, axis, r, 3, 12, p.glow(), p.core(), 0.22 * a, 0.18 * a);
        Vec3 tilt = k.out.add(k.v.scale(0.6)).normalize();
        GaShared.hoop(c.add, c, k.c, tilt, 1.55 * k.r, 0.16 * k.full, p.hot(), 0.4 * a, 16);
    }

    // ================================================================= 05 ERUPT
    // A ring of spray jets thrown outward that arc down under gravity.
    @Override public void erupt(GaCtx c, GaCore k, double D) {
        double t = c.t;
        // prog runs from 0 at tick 120 to 1 at tick 129, and the jets fade linearly as it rises.
        if (t < 120 || t > 129) return;
        double prog = (t - 120) / 9.0;
        int jets = dn(12, D);
        for (int i = 0; i < jets; i++) {
            double ang = 2 * Math.PI * i / jets;
            Vec3 dir = k.inPlane(ang).scale(0.8).add(k.out.scale(0.35)).add(GaShared.UP.scale(0.3)).normalize();
            Vec3[] arc = new Vec3[4];
            for (int s = 0; s < 4; s++) {
                // Each of the four arc points lags the tip by 0.18*(3-s)/3 of progress, clamped at
                // 0. At prog 0.5 the tip is k.full+3.5 out and 2.25 down, while the root is
                // k.full+2.24 out and about 0.92 down.
                double u = Math.max(0.0, prog - 0.18 * (3 - s) / 3.0);
                arc[s] = k.c.add(dir.scale(k.full + 7.0 * u)).add(0, -9.0 * u * u, 0);
            }
            GaShared.strand(c.add, c, arc, 0.1, 0.4, p.core(), p.hot(), 0.3 * (1 - prog), 0.85 * (1 - prog));
        }
    }

    // ================================================================= 06 CARRIER
    // A tidal wall along the ring: a deep-to-core body plus a foam ridge along its crest.
    @Override public void carrier(GaCtx c, GaRing ring, double D) {
        double t = c.t;
        if (!ring.alive(t)) return;
        // D below 1 halves the segment counts for both loops.
        final int seg = D < 1 ? 32 : 64;
        double y = c.yFloor();
        // wall body
        for (int i = 0; i < seg; i++) {
            double a0 = 360.0 * i / seg, a1 = 360.0 * (i + 1) / seg;
            double r0 = ring.radius(a0, t), r1 = ring.radius(a1, t);
            // A NaN radius returns from the whole method, so the ridge loop is skipped as well.
            if (Double.isNaN(r0)) return;
            // The wall grows from 1.6 to 2.2 high as the radius crosses 18 to 22.5; the ridge
            // below repeats this formula so it sits exactly on the crest.
            double h = lerp(1.6, 2.2, ss(18, 22.5, r0));
            double al = 0.55 * ring.fade(r0) * D;
            // A fully faded segment is skipped with continue, so later segments are still drawn.
            if (al <= 0.003) continue;
            FxGeometry.wall(c.add, c.cam, c.atAz(r0, a0, y), c.atAz(r1, a1, y), (float) h,
                p.deep(), p.core(), (float) al, (float) (al * 0.9));
        }
        // foam ridge on top of the wall, leaning outward
        final int rib = D < 1 ? 16 : 32;
        for (int i = 0; i < rib; i++) {
            double a0 = 360.0 * i / rib, a1 = 360.0 * (i + 1) / rib;
            double r0 = ring.radius(a0, t), r1 = ring.radius(a1, t);
            if (Double.isNaN(r0)) return;
            double a = 0.8 * ring.fade(r0) * D;
            if (a <= 0.003) continue;
            double h0 = lerp(1.6, 2.2, ss(18, 22.5, r0)), h1 = lerp(1.6, 2.2, ss(18, 22.5, r1));
            Vec3 e0 = c.atAz(r0, a0, y + h0), e1 = c.atAz(r1, a1, y + h1);
            // The 0.3 outward offset along each point's radial direction makes the foam lean away
            // from the centre.
            Vec3 o0 = c.radialDir(e0).scale(0.3), o1 = c.radialDir(e1).scale(0.3);
            FxGeometry.ridgeSpan(c.add, c.cam, e0, e1, o0, o1, new Vec3(0, 0.18, 0), new Vec3(0, 0.18, 0),
                p.hot(), p.core(), (float) a, (float) a);
        }
    }

    // ================================================================= 07 STRIKE
    // A water column rising over the struck target, crowned with spray spikes.
    @Override public void strike(GaCtx c, GaTarget tg, double D) {
        double t = c.t;
        if (t < 128 || t > 138) return;
        // The column rises over ticks 128 to 134 and fades over 134 to 138.
        double rise = ss(128, 134, t), fade = 1 - ss(134, 138, t);
        double top = (tg.h + 3.0) * rise;
        if (top < 0.1) return;
        // Targets with m == 0 get 60% of the width. For w = 1 that is 0.45 instead of 0.75.
        double r = (0.45 * tg.w + 0.3) * (tg.m == 0 ? 0.6 : 1.0);
        // The lower cylinder covers 55% of the height; the upper one tapers down to 0.4r at the
        // top.
        Vec3 s0 = tg.feet.add(0, 0.02, 0), s1 = s0.add(0, top * 0.55, 0), s2 = s0.add(0, top, 0);
        FxGeometry.cylinder(c.add, c.cam, s0, s1, (float) r, (float) (r * 0.85), 8, p.core(), p.core(),
            (float) (0.6 * fade), (float) (0.55 * fade));
        FxGeometry.cylinder(c.add, c.cam, s1, s2, (float) (r * 0.85), (float) (r * 0.4), 8, p.core(), p.hot(),
            (float) (0.55 * fade), (float) (0.7 * fade));
        for (int i = 0; i < dn(6, D); i++) {
            // Angles are spaced for six spikes whatever dn returns, and tg.index rotates the set
            // so that neighbouring targets differ.
            double ang = 2 * Math.PI * i / 6.0 + tg.index;
            Vec3 dir = new Vec3(Math.cos(ang) * 0.7, 1.0, Math.sin(ang) * 0.7).normalize();
            Vec3 tip = s2.add(dir.scale(0.6 + 1.2 * rise));
            GaShared.spike(c.add, c, s2, tip, 0.08, p.core(), p.hot(), 0.8 * fade);
            // A second, wider spike at low alpha layers a glow around each thin bright one.
            GaShared.spike(c.add, c, s2, tip, 0.18, p.glow(), p.core(), 0.25 * fade);
        }
    }

    // ================================================================= 08 IMPACT
    @Override public void impact(GaCtx c, GaTarget tg, double D, Vec3 hit) {
        double t = c.t;
        if (t < 129 || t > 140) return;
        // Over 11 ticks the ring widens while its alpha falls as (1-ph)^1.4. At ph 0.5 the alpha
        // is about 0.6*0.379 ≈ 0.23*D.
        double ph = (t - 129) / 11.0;
        GaShared.ringFlat(c.add, c, tg.feet.add(hit).add(0, 0.03, 0),
            lerp(0.4, 0.6 * tg.w + 1.4, ph), 0.35, p.hot(), 0.6 * Math.pow(1 - ph, 1.4) * D, 8);
    }

    // ================================================================= 08b SECOND WAVE
    // Sheets rising from behind the victim and curling over onto its top, then crashing
    // down as foam spikes.
    @Override public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 124 || t > 131) return;
        // plunge completes by tick 128, and fade then ramps from 1 to 0 by 131.
        double plunge = clamp01((t - 124.0) / 4.0);
        double fade = t <= 128 ? 1.0 : 1.0 - (t - 128.0) / 3.0;
        Vec3 out = c.radialDir(tg.feet);
        // wall sheets start behind the victim and tip over onto it
        Vec3 base = tg.feet.subtract(out.scale(2.5));
        Vec3 top = tg.top();
        for (int s = 0; s < 2; s++) {
            Vec3[] sheet = new Vec3[10];
            for (int i = 0; i < 10; i++) {
                // At plunge 0 the sweep stops at a quarter arc, ending above the feet at h+1.5. At
                // plunge 1 it reaches a half arc that would land 2.5 past the feet at ground
                // level.
                double u = (double) i / 9, ang = Math.PI * u * (0.5 + 0.5 * plunge);
                Vec3 p0 = base.add(out.scale((1 - Math.cos(ang)) * 2.5))
                    .add(0, Math.sin(ang) * (tg.h + 1.5) + s * 0.25, 0);
                // The u² weight keeps the root in place while the tip is pulled fully onto top
                // when plunge is 1.
                sheet[i] = p0.lerp(top, plunge * u * u);
            }
            // The second sheet is lifted by 0.25 and drawn in the other colour to give the wave
            // thickness.
            GaShared.strand(c.add, c, sheet, 0.6, 0.2, s == 0 ? p.core() : p.hot(), p.hot(), 0.5 * fade, 0.85 * fade);
        }
        if (t >= 127) { // crown crash foam
            for (int i = 0; i < 4; i++) {
                double ang = 2 * Math.PI * i / 4.0 + 0.5;
                Vec3 dir = new Vec3(Math.cos(ang), 0.8, Math.sin(ang)).normalize();
                GaShared.spike(c.add, c, top, top.add(dir.scale(0.5 + 0.8 * fade)), 0.07, p.hot(), p.hot(), 0.7 * fade);
            }
        }
    }

    // ================================================================= 09 RESIDUE
    // A soaked patch: wavering foam wisps rising over time, plus a slowly widening ring.
    @Override public void residue(GaCtx c, GaTarget tg, double D) {
        double t = c.t;
        if (t < 132 || t > 205) return;
        double rf = resFade(t);
        for (int i = 0; i < dn(2, D); i++) {
            // Each wisp takes 50 ticks to grow, and the second one starts 6 ticks after the first.
            double prog = clamp01((t - 132 - i * 6.0) / 50.0);
            if (prog <= 0) continue;
            // The two wisps are spread along world x by ±0.3 of the target width.
            Vec3 base = tg.feet.add((i == 0 ? 0.3 : -0.3) * tg.w, 0.2, 0.0);
            Vec3[] bub = new Vec3[5];
            for (int s = 0; s < 5; s++) {
                double u = s / 4.0;
                bub[s] = base.add(0.3 * Math.sin(t * 0.08 + u * 3 + i), (0.4 + 2.0 * prog) * u,
                    0.3 * Math.cos(t * 0.07 + u * 2));
            }
            GaShared.soft(c.add, c, bub, 0.5, 0.9, p.hot(), p.core(), 0.35 * (1 - prog) * rf, 0.05);
        }
        // The ring reaches full radius after 40 ticks, and its alpha reaches 0 at that point.
        double rx = clamp01((t - 132) / 40.0);
        GaShared.ringFlat(c.add, c, tg.feet.add(0, 0.025, 0), lerp(0.4, 0.8 * tg.w + 1.5, rx), 0.2,
            p.core(), 0.4 * (1 - rx) * D, 12);
    }
}
