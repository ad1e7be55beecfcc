package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.Vec3;

/**
 * Fighting-style evolution aura: a battle aura flares from the body, each beat lands like a blow
 * with a shock ring and ground slabs kicked up around the feet, and the reveal is one great
 * impact. The slabs are solid.
 */
public final class EvoFighting {
    private EvoFighting() {}

    private static final int EMBER = 0xFFE86A4A, CRIMSON = 0xFFB03028, PALE = 0xFFFFD9C2, WHITE = 0xFFFFFFFF;
    private static final int STONE = 0xFFA89A88, STONE_DARK = 0xFF4E463E;
    private static final int FLAMES = 10, SLABS = 8, BLOWS = 6;

    private static long id;
    private static double h, r, x, z, ay, gy;
    private static int st2Core;
    private static boolean dual;

    public static void render(EvoCtx c) {
        frame(c);
        switch (c.phase) {
            case IDLE -> idle(c);
            case BUILD -> build(c);
            case REVEAL -> reveal(c);
            default -> {}
        }
    }

    public static void renderSolid(EvoCtx c) {
        frame(c);
        switch (c.phase) {
            // Slabs rise one after another over t 1.0 to 6.0.
            case BUILD -> slabs(EvoShared.smooth((c.t - 1.0) / 5.0), 0.0);
            case REVEAL -> slabs(1.0, c.v);
            default -> {}
        }
    }

    private static void frame(EvoCtx c) {
        id = c.id;
        h = c.h;
        // r is at least 0.3 h; for w 0.6 and h 3 it is 0.9.
        r = Math.max(c.w * 0.5, 0.3 * h);
        x = c.at.x;
        z = c.at.z;
        ay = c.at.y;
        gy = ay + 0.04;
        dual = c.dual;
        st2Core = c.st2.core();
    }

    /** IDLE: a low heat shimmer at the feet, breathing slowly. */
    private static void idle(EvoCtx c) {
        double k = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;
        if (k <= 0.003) return;
        // Breath runs 0 to 1.
        double br = 0.5 + 0.5 * Math.sin(EvoShared.fsec * 2.5);
        aura(0.25 + 0.1 * br, 0.12 * k);
        EvoShared.floorDisc(x, gy, z, 1.3 * r + 0.3 * h, 24, EMBER, CRIMSON, (0.08 + 0.05 * br) * k);
    }

    /**
     * BUILD: the aura climbs with the beats; every beat throws a shock ring and a burst of force
     * spikes at the body, as if it were struck and stood firm.
     */
    private static void build(EvoCtx c) {
        double t = c.t;
        double u = EvoShared.clamp01(t / EvoShared.PRE_SECONDS);
        double thump = EvoShared.hb(t);
        aura(0.3 + 0.9 * u, (0.15 + 0.25 * u) * (1 + 0.5 * thump));
        double since = EvoShared.sinceBeat(t);
        // After each beat the shock ring spreads from r to 3.5 r over 0.5 s, fading as it goes.
        double ring = EvoShared.clamp01(since / 0.5);
        EvoShared.floorDisc(x, gy, z, r * (1.0 + 2.5 * ring), 28, PALE, CRIMSON, 0.35 * (1 - ring) * (0.4 + u));
        // Adding the beat number to the hash key gives each beat fresh spike angles, held for the
        // whole beat.
        int beat = (int) Math.floor(EvoShared.beats(t));
        // Falls to about 0.37 at 0.12 s after the beat. The spike bases close from 2.4 r to 1.6 r
        // at the same rate.
        double hit = Math.exp(-since / 0.12);
        for (int i = 0; i < BLOWS; i++) {
            double a = EvoShared.TAU * EvoShared.hash(id + beat, 400 + i);
            double y = ay + h * (0.3 + 0.5 * EvoShared.hash(id + beat, 410 + i));
            Vec3 tip = new Vec3(x + Math.cos(a) * r * 1.1, y, z + Math.sin(a) * r * 1.1);
            Vec3 base = new Vec3(x + Math.cos(a) * r * (1.6 + 0.8 * hit), y, z + Math.sin(a) * r * (1.6 + 0.8 * hit));
            // In a dual evolution odd spikes take the second style's core.
            FxGeometry.spike(EvoShared.out, EvoShared.cam, EvoShared.LEFT, EvoShared.UP, base, tip, (float) (0.06 * h),
                    dual && i % 2 == 1 ? st2Core : EMBER, WHITE, (float) EvoShared.clamp01(0.8 * hit * (0.3 + u)));
        }
        EvoShared.puff(x, ay + h * 0.5, z, r * (0.5 + 0.3 * thump), PALE, EMBER, 0.1 * thump, 12);
    }

    /** REVEAL: one great impact — a white flash, a star of force and a wide shock ring. */
    private static void reveal(EvoCtx c) {
        double v = c.v;
        double flash = 1.0 - EvoShared.smooth(v / 0.3);
        aura(1.2 * (1 - v), 0.4 * (1 - v));
        EvoShared.puff(x, ay + h * 0.5, z, r * (1.0 + 2.0 * v), WHITE, EMBER, 0.8 * flash, 16);
        FxGeometry.starBurst(EvoShared.out, EvoShared.cam, EvoShared.LEFT, EvoShared.UP, x, ay + h * 0.5, z,
                (float) (h * (0.8 + 1.5 * v)), (float) (0.3 * h), 8, EMBER, PALE, (float) EvoShared.clamp01(flash), (float) id);
        EvoShared.floorDisc(x, gy, z, r + 6.0 * EvoShared.easeOut(v), 36, PALE, CRIMSON, 0.45 * (1 - v));
        // Shares the floor disc's radius so the ring marks its edge.
        FxGeometry.ring(EvoShared.out, EvoShared.cam, x, gy + 0.02, z, (float) (r + 6.0 * EvoShared.easeOut(v)), (float) (0.15 * h),
                EMBER, (float) EvoShared.clamp01(0.8 * (1 - v)), 40);
    }

    /** Flames of fighting spirit licking up around the body, {@code lift} times its height. */
    private static void aura(double lift, double alpha) {
        if (alpha <= 0.003) return;
        for (int i = 0; i < FLAMES; i++) {
            // Evenly spaced, each jittered by up to 0.3 rad.
            double a = EvoShared.TAU * i / FLAMES + 0.3 * EvoShared.hash(id, 420 + i);
            double fx = x + Math.cos(a) * r * 0.9, fz = z + Math.sin(a) * r * 0.9;
            EvoShared.flameLick(fx, ay, fz, h * lift * (0.7 + 0.3 * EvoShared.hash(id, 430 + i)), 0.25 * r,
                    Math.cos(a) * 0.1, Math.sin(a) * 0.1, CRIMSON, EMBER, PALE, alpha, EvoShared.fsec * 6.0 + i, 8);
        }
    }

    /** Slabs of ground kicked up around the feet as {@code raised} rises; flung outward as {@code blown} rises. */
    private static void slabs(double raised, double blown) {
        for (int i = 0; i < SLABS; i++) {
            double show = EvoShared.smooth(raised * SLABS - i);
            // Slabs fade as blown goes from 0.4 to 0.8.
            double fade = 1.0 - EvoShared.smooth((blown - 0.4) / 0.4);
            if (show * fade <= 0.003) continue;
            double a = EvoShared.TAU * (i + 0.5 * EvoShared.hash(id, 440 + i)) / SLABS;
            double tt = blown * EvoShared.POST_SECONDS;
            double rr = r * 1.7 + 5.0 * tt;
            // The arc 3tt − 9tt² peaks at 0.25 when tt is 1/6 and returns to the ground at 1/3.
            // The max keeps slabs from dropping below it.
            double y = gy + 0.1 * h * show + Math.max(0, 3.0 * tt - 9.0 * tt * tt);
            // h is capped at 3, so sizes stay between 0.12 and 0.36.
            float s = (float) (0.12 + 0.08 * Math.min(h, 3));
            // A per-slab seed keeps each slab's shape stable. The slab spins 6 rad per second of
            // flight.
            FxGeometry.boulder(EvoShared.out, EvoShared.cam, new Vec3(x + Math.cos(a) * rr, y, z + Math.sin(a) * rr), s, s * 0.4f, s * 0.8f,
                    0.15f, id * 17L + i, a + tt * 6.0, STONE, STONE_DARK, (float) EvoShared.clamp01(show * fade));
        }
    }
}
