package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/**
 * Rock type of the global attack: boulders with molten strands, routed from the sky —
 * a rocky core, streams carrying fragments, falling boulders on targets, ground ridges
 * and bouncing residue rocks.
 */
final class GaRock extends GaType {

    /**
     * Packed ARGB ints written as signed values; MOLTEN and STONE are reused in several effects
     * and in mix().
     */
    private static final int MOLTEN = -26048, STONE = -11911373;

    GaRock() {
        super("rock", GaPalette.of(-2858, -2507144, -6979772, -13751772, MOLTEN, STONE),
                RigGestures.Reaction.RATTLE, 0.90f, Route.FROM_SKY,
                36, 112, 36, 64, 48, 23, 20, 15, 12);
    }

    /** One boulder at {@code at}, drawn into the pre-fog layer. */
    private static void rock(GaCtx c, Vec3 at, double r, long seed, double yaw, double alpha) {
        FxGeometry.boulder(c.fogBefore, c.cam, at, (float) r, (float) (r * 0.85), (float) (r * 0.95),
                0.35f, seed, yaw, mix(STONE, -6979772, 0.35), -13751772, (float) alpha);
    }

    @Override public void bloom(GaCtx c, GaStream s, double alpha) {
        // Skips near-invisible blooms so no geometry is spent on them.
        if (alpha <= 0.003) return;
        Vec3 u = GaShared.perp(s.dir);
        double k = ss(0.0, 1.0, s.bloomK);
        // three rocks clustered across the stream source, closing in as the bloom grows
        for (int i = 0; i < 3; i++) {
            // Spacing shrinks from 2.2 to 1.1 as k goes 0 → 1; the middle rock (i = 1) sits higher
            // by 1.2.
            Vec3 at = s.src.add(u.scale((i - 1) * 2.2 * (1 - 0.5 * k))).add(0, (i % 2) * 1.2, 0);
            rock(c, at, 0.5 + 0.60 * k, s.seed + i, c.t * 0.05 + i, 0.9 * alpha);
        }
    }

    @Override public void stream(GaCtx c, GaStream s, double alpha) {
        // wide faint sheath, then a narrower ribbon shading into molten
        streamRibbon(c.add, c, s, 10, 0.60, 0.35, -6979772, -6979772, 0.20 * alpha, false);
        streamRibbon(c.add, c, s, 10, 0.24, 0.12, -6979772, MOLTEN, 0.80 * alpha, false);
        for (int k = 0; k < 3; k++) {
            // Fragments sit at 0.35, 0.65 and 0.95 along the stream; the last one is 30% larger.
            double f = 0.35 + 0.30 * k;
            Vec3 at = s.at(f);
            // fragments along the stream follow its tail fade
            rock(c, at, 0.28 * c.lineScale * (1 + 0.3 * (k == 2 ? 1 : 0)),
                    s.seed * 7L + k, c.t * 0.12 + k, 0.92 * alpha * GaStream.tailFade(f));
        }
    }

    @Override public void core(GaCtx c, GaCore k) {
        double alpha = k.alpha;
        // the body: a central lump and four around it
        Vec3[] lumps = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            Vec3 d = i == 0 ? Vec3.ZERO
                    : k.inPlane(2 * Math.PI * i / 4 + 0.4).scale(0.35 * k.r).add(k.out.scale((i % 2 == 0 ? 0.25 : -0.20) * k.r));
            lumps[i] = k.c.add(d);
            rock(c, lumps[i], (i == 0 ? 0.62 : 0.42) * k.r, k.seed + i, i * 1.3 + k.t * 0.01, 0.95 * alpha);
        }
        // hot strands between lumps; clench widens and brightens them
        double flare = 1 + 0.5 * k.clench;
        for (int i = 0; i < 6; i++) {
            // Joining each lump to the one two steps on makes six strands that cross the body
            // rather than run around its edge.
            Vec3 a = lumps[i % 5], b = lumps[(i + 2) % 5];
            Vec3 mid = a.lerp(b, 0.5).add(k.out.scale(0.30 * k.r));
            Vec3[] pts = { a, a.lerp(mid, 0.5).add(k.v.scale(0.08 * k.r)), mid,
                    mid.lerp(b, 0.5).subtract(k.u.scale(0.08 * k.r)), b };
            // The clench flare can push alpha over 1, so both ends are capped.
            GaShared.strand(c.add, c, pts, 0.06 * k.full * flare, 0.05 * k.full * flare, MOLTEN, p.hot(),
                    Math.min(1.0, 0.75 * alpha * flare), Math.min(1.0, 0.85 * alpha * flare));
        }
        // pulsing molten hoop around the core
        GaShared.hoop(c.add, c, k.c, k.out, 1.15 * k.r, 0.25 * k.full, MOLTEN, 0.18 * alpha * (0.7 + 0.3 * Math.sin(k.t * 0.5)), 16);
        // orbiting rocks; the orbit tightens as the core clenches
        double orbit = lerp(1.5, 0.9, k.clench) * k.r;
        for (int i = 0; i < 6; i++) {
            double a = 2 * Math.PI * i / 6 + k.t * 0.06;
            rock(c, k.c.add(k.inPlane(a).scale(orbit)).add(k.out.scale(0.2 * Math.sin(a * 2) * k.r)),
                    0.13 * k.r, k.seed + 20L + i, a * 3, 0.9 * alpha);
        }
    }

    @Override public void overcharge(GaCtx c, GaCore k) {
        // a wider outer orbit of rocks turning the other way
        double orbit = lerp(2.0, 1.2, k.clench) * k.r;
        for (int i = 0; i < 6; i++) {
            // Offset by half a step from the inner orbit and turning the opposite way so the two
            // rings do not line up.
            double a = 2 * Math.PI * (i + 0.5) / 6 - k.t * 0.045;
            rock(c, k.c.add(k.inPlane(a).scale(orbit)).add(k.out.scale(0.3 * Math.cos(a * 3) * k.r)),
                    0.16 * k.r, k.seed + 40L + i, -a * 2, 0.9 * k.alpha);
        }
    }

    @Override public void erupt(GaCtx c, GaCore k, double density) {
        double t = c.t;
        // Only during the seven ticks before the ring front settles at 128; x runs 0 → 1 over that
        // window.
        if (t < 120.0 || t > 127.0) return;
        double x = (t - 120.0) / 7.0;
        int n = dn(8, density);
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3(srnd(k.seed, 700 + i), 0.4 + 0.6 * rnd(k.seed, 720 + i), srnd(k.seed, 740 + i)).normalize();
            // Shards move outward linearly while dropping by 4x², so their paths curve down.
            Vec3 at = k.c.add(d.scale(k.full * (0.6 + 6.0 * x))).add(0, -4.0 * x * x, 0);
            // shards thrown out of the core, falling as they fly
            GaShared.shard(c.fogBefore, c, at, at.add(d.scale(0.5 * k.full)), 0.16 * k.full,
                    STONE, MOLTEN, 0.9 * (1 - x * x));
        }
    }

    @Override public void carrier(GaCtx c, GaRing ring, double density) {
        double t = c.t;
        if (!ring.alive(t)) return;
        // Fewer segments when density is reduced.
        ringFront(c.add, c, ring, t, c.yFloor() + 0.03, 0.9, -6979772, 0.45 * density, density < 1 ? 24 : 48);
    }

    @Override public void strike(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        Vec3 r = rise(c, tg);
        if (r != null)
            rock(c, r, 0.35, tg.seed + 9L, t * 0.4, 0.90 * (1 - ss(123, 124, t)));
        if (t < 122.0 || t > 128.3) return;
        // Time is held at 128 so the boulder rests at its landing point for the last 0.3 ticks
        // rather than overshooting.
        Vec3 h = GaShared.skyFall(c, tg, Math.min(t, 128.0), 26);
        if (h == null) return;
        // Boulder size scales with target width; e.g. w = 0.6 gives radius 0.39.
        double br = 0.40 * tg.w + 0.15;
        // a single large boulder falling from the sky onto the target
        Vec3 ctr = h.add(0, br, 0);
        rock(c, ctr, br, tg.seed, t * 0.3, 0.95);
        GaShared.hoop(c.add, c, ctr, GaShared.UP, br * 1.05, 0.12, MOLTEN, 0.6, 8);
        // contrail strand trailing above it
        Vec3[] trail = { ctr.add(0, 6.0, 0), ctr.add(0, 3.5, 0), ctr.add(0, 1.6, 0), ctr.add(0, br * 0.6, 0) };
        GaShared.strand(c.add, c, trail, 0.05, 0.4 * br + 0.10, -6979772, MOLTEN, 0.05, 0.75);
        // 2 smaller rocks trailing the boulder
        for (int i = 0; i < 2; i++) {
            Vec3 at = ctr.add((i == 0 ? 1 : -1) * (br + 0.4), 1.2 + 0.4 * i, 0.3 * (i == 0 ? -1 : 1));
            rock(c, at, 0.18, tg.seed + 30L + i, t * 0.5 + i, 0.9);
        }
    }

    @Override public void impact(GaCtx c, GaTarget tg, double density, Vec3 side) {
        double t = c.t;
        if (t < 128.0 || t > 146.0) return;
        // Ridges fade linearly to zero across the 18-tick window.
        double x = (t - 128.0) / 18.0;
        // ground ridges radiating from the target's feet
        for (int i = 0; i < dn(4, density); i++) {
            // The target index turns each target's ridge pattern so neighbouring targets differ.
            double a = 2 * Math.PI * i / 4 + tg.index * 0.6 + 0.4;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = tg.feet.add(side).add(d.scale(0.4 * tg.w + 0.2)).add(0, 0.02, 0);
            Vec3 off = new Vec3(-d.z, 0, d.x).scale(0.25);
            FxGeometry.ridgeSpan(c.fogBefore, c.cam, from, from.add(d.scale(1.4 + 0.5 * tg.w)),
                    off, off.scale(0.4), new Vec3(0, 0.25, 0), new Vec3(0, 0.05, 0),
                    mix(STONE, -6979772, 0.40), STONE, (float) (0.9 * (1 - x)), (float) (0.6 * (1 - x)));
        }
    }

    @Override public void secondWave(GaCtx c, GaTarget tg) {
        double t = c.t;
        if (t < 125.0 || t > 136.0) return;
        // Spikes grow over 125–128 and fade over 132–136.
        double up = ss(125, 128, t), fade = 1 - ss(132, 136, t);
        for (int i = 0; i < 3; i++) {
            double a = 2 * Math.PI * i / 3 + 0.5 + tg.index;
            Vec3 base = tg.feet.add(Math.cos(a) * (0.35 * tg.w + 0.2), 0.02, Math.sin(a) * (0.35 * tg.w + 0.2));
            // stone spikes rising around the target, leaning inward
            GaShared.shard(c.fogBefore, c, base, base.add(-Math.cos(a) * 0.2, 0.8 * tg.h * up, -Math.sin(a) * 0.2),
                    0.20 + 0.05 * tg.w, STONE, mix(STONE, MOLTEN, 0.30), 0.92 * fade);
        }
    }

    @Override public void residue(GaCtx c, GaTarget tg, double density) {
        double t = c.t;
        if (t < 128.0 || t > 200.0) return;
        // Rocks shrink and sink over 160–186 and are not drawn once sink drops to 0.02 or below.
        double sink = 1 - ss(160, 186, t);
        for (int i = 0; i < dn(2, density); i++) {
            // rocks bouncing outward, then sinking away
            double s = clamp01((t - 128) / 14);
            double a = 2 * Math.PI * rnd(tg.seed, 800 + i);
            // Two bounce arcs over 14 ticks, decaying linearly, then resting at s = 1.
            double bounce = Math.abs(Math.sin(s * Math.PI * 2)) * (1 - s) * 1.2;
            Vec3 at = tg.feet.add(Math.cos(a) * (0.5 * tg.w + 0.6 + 1.2 * s), 0.2 + bounce - 0.3 * (1 - sink),
                    Math.sin(a) * (0.5 * tg.w + 0.6 + 1.2 * s));
            if (sink > 0.02) rock(c, at, 0.22 * sink + 0.04, tg.seed + 810L + i, s * 3 + i, 0.92);
        }
        // expanding, fading ring on the ground at the impact
        double x = clamp01((t - 132) / 50);
        GaShared.ringFlat(c.add, c, tg.feet.add(0, 0.03, 0), lerp(0.6 * tg.w + 0.6, 1.1 * tg.w + 2.2, x), 0.7,
                -6979772, 0.30 * (1 - x) * resFade(t) * density, 12);
    }
}
