package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.Vec3;

/**
 * Rock-style evolution aura: stones lift from the ground and orbit the body, close into a shell
 * beat by beat, and burst outward at the reveal. The stones are solid; dust, glow and rings are
 * drawn in the translucent pass.
 */
public final class EvoRock {
    private EvoRock() {}

    private static final int GRANITE = 0xFFCFC8B6, GRANITE_DARK = 0xFF57524A, DUST = 0xFFC2B59A;
    private static final int AMBER = 0xFFFFC768, AMBER_DEEP = 0xFFE09A2E;
    private static final int STONES = 12, IDLE_STONES = 4;

    // ── per-render state ──
    private static long id;
    /**
     * Filled by frame(c) at the start of each pass. The helpers below read these fields rather
     * than the context, so every pass must run frame() first.
     */
    private static double h, r, x, z, gy;
    private static int glow, st2Core;
    private static boolean dual;

    /**
     * Translucent pass: dust, floor discs, glow and rings. The stones come from renderSolid with
     * the same context, and both passes place things the same way, so the dust stays on its stone.
     */
    public static void render(EvoCtx c) {
        frame(c);
        switch (c.phase) {
            case IDLE -> idle(c, false);
            case BUILD -> build(c, false);
            case REVEAL -> reveal(c, false);
            default -> {}
        }
    }

    public static void renderSolid(EvoCtx c) {
        frame(c);
        switch (c.phase) {
            case IDLE -> idle(c, true);
            case BUILD -> build(c, true);
            case REVEAL -> reveal(c, true);
            default -> {}
        }
    }

    private static void frame(EvoCtx c) {
        id = c.id;
        h = c.h;
        // Ring radius is half the width, but never less than 0.3 of the height. Width 0.6 and
        // height 2 give max(0.3, 0.6) = 0.6.
        r = Math.max(c.w * 0.5, 0.3 * h);
        x = c.at.x;
        z = c.at.z;
        gy = c.at.y + 0.04;
        glow = c.st.glow();
        dual = c.dual;
        st2Core = c.st2.core();
    }

    /** IDLE: a few pebbles drift around the feet over a dusty floor. */
    private static void idle(EvoCtx c, boolean solid) {
        // While arriving, the effect fades in over the first second of t. Otherwise it draws at
        // full strength.
        double k = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;
        if (k <= 0.003) return;
        for (int i = 0; i < IDLE_STONES; i++) {
            double a = EvoShared.TAU * i / IDLE_STONES + EvoShared.fsec * 0.3;
            // Bobs 0.08·h above and below 0.15·h. The phase offset i keeps the pebbles out of
            // step.
            double y = gy + 0.15 * h + 0.08 * h * Math.sin(EvoShared.fsec * 1.3 + i);
            Vec3 p = new Vec3(x + Math.cos(a) * r * 1.4, y, z + Math.sin(a) * r * 1.4);
            // Each stone property reads its own hash key block (100, 200, 210, 220, 230, 250,
            // 260), so no two properties share a value.
            if (solid) stone(p, 0.07 + 0.03 * EvoShared.hash(id, 100 + i), i, k);
            else EvoShared.puff(p, 0.12, DUST, GRANITE_DARK, 0.15 * k, 8);
        }
        if (!solid) EvoShared.floorDisc(x, gy, z, 1.5 * r + 0.3 * h, 24, DUST, GRANITE_DARK, 0.12 * k);
    }

    /**
     * BUILD: stone i lifts at 0.5 s per stone, orbits at a radius that shrinks with the beats,
     * and each beat throws a dust ring off the floor; near the end the shell trembles shut.
     */
    private static void build(EvoCtx c, boolean solid) {
        double t = c.t;
        double u = EvoShared.clamp01(t / EvoShared.PRE_SECONDS);
        double thump = EvoShared.hb(t);
        double close = EvoShared.smooth((u - 0.55) / 0.4);
        double tremble = EvoShared.smooth((u - 0.8) / 0.2);
        for (int i = 0; i < STONES; i++) {
            // Stone i starts lifting at t = 0.5·i and is fully up 1.5 later. Stone 11 starts at
            // 5.5.
            double lift = EvoShared.smooth((t - 0.5 * i) / 1.5);
            if (lift <= 0.003) continue;
            // Spin rate grows from 0.5 to 1.3 as u runs from 0 to 1.
            double a = EvoShared.TAU * (i + 0.4 * EvoShared.hash(id, 200 + i)) / STONES + EvoShared.fsec * (0.5 + 0.8 * u);
            // The radius closes from 1.6·r plus a per-stone spread down to 1.05·r, which is the
            // radius reveal starts from.
            double rr = EvoShared.lerp(r * (1.6 + 0.5 * EvoShared.hash(id, 210 + i)), r * 1.05, close);
            double y = gy + h * (0.1 + 0.8 * EvoShared.hash(id, 220 + i)) * lift;
            // The key changes 25 times per unit of fsec, so the tremble re-rolls that often. It
            // pushes x and z in opposite directions.
            double jit = tremble * 0.05 * (EvoShared.hash(id, (long) (EvoShared.fsec * 25) + i) - 0.5);
            Vec3 p = new Vec3(x + Math.cos(a) * rr + jit, y, z + Math.sin(a) * rr - jit);
            // Height counts up to 3. h = 1 gives a factor of 1.0; any h of 3 or more gives 1.6.
            if (solid) stone(p, 0.08 + 0.1 * EvoShared.hash(id, 230 + i) * (0.7 + 0.3 * Math.min(h, 3)), i, lift);
            else EvoShared.puff(p, 0.2 + 0.1 * thump, dual && i % 3 == 0 ? st2Core : AMBER_DEEP, GRANITE, 0.12 * lift * (1 + thump), 8);
        }
        if (solid) return;
        double since = EvoShared.sinceBeat(t);
        // After each beat the dust ring grows from r to 3·r over 0.6 and fades from 0.3 to 0.
        double ring = EvoShared.clamp01(since / 0.6);
        EvoShared.floorDisc(x, gy, z, r * (1.0 + 2.0 * ring), 24, DUST, GRANITE_DARK, 0.3 * (1 - ring));
        EvoShared.puff(x, gy + h * 0.5, z, r * (0.6 + 0.3 * close), AMBER, glow, (0.08 + 0.12 * thump) * (0.4 + close), 12);
    }

    /** REVEAL: the shell bursts, stones fly out and fall, a flash and a dust ring roll off the body. */
    private static void reveal(EvoCtx c, boolean solid) {
        double v = c.v;
        double tt = v * EvoShared.POST_SECONDS;
        for (int i = 0; i < STONES; i++) {
            // Keys 200+i and 230+i match build, so each stone keeps its angle and size through the
            // burst.
            double a = EvoShared.TAU * (i + 0.4 * EvoShared.hash(id, 200 + i)) / STONES;
            double speed = 4.0 + 4.0 * EvoShared.hash(id, 240 + i);
            double rr = r * 1.05 + speed * tt;
            // Up at 3 to 6 blocks a second, down at 9·tt², then resting on the floor.
            double y = Math.max(gy + 0.1, gy + h * 0.5 + (3.0 + 3.0 * EvoShared.hash(id, 250 + i)) * tt - 9.0 * tt * tt);
            // Stones fade out between tt = 1.2 and tt = 2.0.
            double fade = 1.0 - EvoShared.smooth((tt - 1.2) / 0.8);
            Vec3 p = new Vec3(x + Math.cos(a) * rr, y, z + Math.sin(a) * rr);
            if (solid) stone(p, 0.08 + 0.1 * EvoShared.hash(id, 230 + i) * (0.7 + 0.3 * Math.min(h, 3)), i, fade);
            else EvoShared.puff(p, 0.25, DUST, GRANITE_DARK, 0.2 * fade, 8);
        }
        if (solid) return;
        // The flash is spent over the first 35% of v.
        double flash = 1.0 - EvoShared.smooth(v / 0.35);
        EvoShared.puff(x, gy + h * 0.55, z, r * (1.0 + 1.5 * v), GRANITE, AMBER, 0.6 * flash, 16);
        EvoShared.floorDisc(x, gy, z, r + 5.0 * EvoShared.easeOut(v), 32, DUST, GRANITE_DARK, 0.4 * (1 - v));
        EvoShared.sphereBand(new Vec3(x, gy, z), EvoShared.UP_AXIS, r * (1.2 + 2.0 * v), 0.0, 0.6, 3, 20, AMBER_DEEP, DUST,
                0.25 * flash, 0.0);
    }

    private static void stone(Vec3 p, double size, int i, double alpha) {
        if (alpha <= 0.003) return;
        float s = (float) size;
        // Seed id·31 + i gives each stone its own shape for each id.
        FxGeometry.boulder(EvoShared.out, EvoShared.cam, p, s, s * 0.85f, s, 0.3f, id * 31L + i,
                EvoShared.fsec * (0.4 + EvoShared.hash(id, 260 + i)), GRANITE, GRANITE_DARK, (float) EvoShared.clamp01(alpha));
    }
}
