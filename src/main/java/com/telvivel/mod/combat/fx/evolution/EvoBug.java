/*
 * Draws a bug-themed evolution effect from an EvoCtx. Both entry points first call frame, which
 * copies the context's id, size, position and colours into static fields, then switch on the
 * phase: render draws the translucent drones, puffs, wings and floor discs for IDLE, BUILD and
 * REVEAL, while renderSolid draws only the cocoon plates for BUILD and REVEAL. Every helper reads
 * those fields, so it is only valid right after frame ran for the same context. Per-drone values
 * come from EvoShared.hash(id, key), so each drone keeps the same angle and height from frame to
 * frame and across phases.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.Vec3;

/**
 * Bug-style evolution aura: a swarm circles the body, thickens and spins tighter with each
 * beat until it seals into a chitin cocoon, then the cocoon splits at the reveal, the swarm
 * scatters and a pair of wings flashes open. The cocoon plates are solid.
 */
public final class EvoBug {
    private EvoBug() {}

    private static final int CHITIN = 0xFF8FA82C, CHITIN_DARK = 0xFF3E4A12, WING = 0xFFE9F7B0;
    private static final int ACID = 0xFFCFF24A, AMBER = 0xFFE8B040;
    private static final int SWARM = 48, IDLE_SWARM = 8, PLATES = 14;

    /**
     * Per-call state written by frame and read by every helper below; r is the ring radius, gy the
     * floor-disc height.
     */
    private static long id;
    private static double h, r, x, z, ay, gy;
    private static int core, st2Core;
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
            case BUILD -> cocoon(EvoShared.smooth((c.t - 2.0) / 4.5), 0.0);
            case REVEAL -> cocoon(1.0, c.v);
            default -> {}
        }
    }

    private static void frame(EvoCtx c) {
        id = c.id;
        h = c.h;
        // The radius is at least 0.3 of the height so thin bodies still get a ring; for w = 0.6
        // and h = 2 it is max(0.3, 0.6) = 0.6.
        r = Math.max(c.w * 0.5, 0.3 * h);
        x = c.at.x;
        z = c.at.z;
        ay = c.at.y;
        gy = ay + 0.04;
        core = c.st.core();
        dual = c.dual;
        st2Core = c.st2.core();
    }

    /** IDLE: a handful of drones wander lazy loops about the body. */
    private static void idle(EvoCtx c) {
        // While arriving, the drones fade in over the first second; at near-zero strength nothing
        // is drawn.
        double k = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;
        if (k <= 0.003) return;
        for (int i = 0; i < IDLE_SWARM; i++) {
            // Keys 300 and 320 also place the drones in build and reveal, so each drone keeps its
            // angle and height base as the phase changes.
            double a = EvoShared.TAU * EvoShared.hash(id, 300 + i) + EvoShared.fsec * (0.6 + 0.5 * EvoShared.hash(id, 310 + i));
            double y = ay + h * (0.3 + 0.5 * EvoShared.hash(id, 320 + i)) + 0.1 * h * Math.sin(EvoShared.fsec * 2 + i);
            drone(x + Math.cos(a) * r * 1.5, y, z + Math.sin(a) * r * 1.5, a, 0.6 * k, CHITIN);
        }
        EvoShared.floorDisc(x, gy, z, 1.4 * r + 0.3 * h, 24, CHITIN, CHITIN_DARK, 0.1 * k);
    }

    /**
     * BUILD: the swarm grows to 48, spins faster and draws in as the cocoon forms; each beat
     * flashes the swarm bright.
     */
    private static void build(EvoCtx c) {
        double t = c.t;
        double u = EvoShared.clamp01(t / EvoShared.PRE_SECONDS);
        double thump = EvoShared.hb(t);
        // The same expression drives cocoon in renderSolid, so the swarm draws in exactly as the
        // plates are laid, from t = 2 to t = 6.5.
        double seal = EvoShared.smooth((t - 2.0) / 4.5);
        // The swarm grows from 8 to 48; with count = 20.5, drones 0 to 19 are full, drone 20 is at
        // half alpha and the loop stops at 21.
        double count = IDLE_SWARM + (SWARM - IDLE_SWARM) * EvoShared.smooth(t / 4.0);
        for (int i = 0; i < SWARM; i++) {
            double slot = EvoShared.clamp(count - i, 0, 1);
            if (slot <= 0) break;
            double a = EvoShared.TAU * EvoShared.hash(id, 300 + i) + EvoShared.ramp(t, 0.6, 4.0) * (0.8 + 0.4 * EvoShared.hash(id, 310 + i));
            double rr = EvoShared.lerp(r * (1.3 + 0.8 * EvoShared.hash(id, 330 + i)), r * 1.05, seal);
            double y = ay + h * (0.1 + 0.85 * EvoShared.hash(id, 320 + i));
            // With a dual context every fourth drone takes the second stage's core colour; the
            // rest shift toward acid on each beat.
            int col = dual && i % 4 == 3 ? st2Core : EvoShared.mix(CHITIN, ACID, Math.min(1, thump));
            // Drones fade to 30% as the cocoon seals.
            drone(x + Math.cos(a) * rr, y, z + Math.sin(a) * rr, a, 0.7 * slot * (1 - 0.7 * seal), col);
        }
        EvoShared.puff(x, ay + h * 0.5, z, r * (0.8 + 0.2 * thump), AMBER, core, (0.05 + 0.1 * thump) * (0.3 + u), 12);
        EvoShared.floorDisc(x, gy, z, r * (1.2 + 0.8 * (1 - seal)), 24, CHITIN, CHITIN_DARK, 0.2 + 0.1 * thump);
    }

    /** REVEAL: the swarm bursts outward, wings flash open from the back, and a ring sweeps the floor. */
    private static void reveal(EvoCtx c) {
        double v = c.v;
        double flash = 1.0 - EvoShared.smooth(v / 0.4);
        for (int i = 0; i < SWARM; i++) {
            double a = EvoShared.TAU * EvoShared.hash(id, 300 + i);
            // Each drone is flung between 3 and 7 blocks past the rim by the end of the reveal.
            double rr = r * 1.05 + (3.0 + 4.0 * EvoShared.hash(id, 340 + i)) * EvoShared.easeOut(v);
            double y = ay + h * (0.1 + 0.85 * EvoShared.hash(id, 320 + i)) + 1.5 * v;
            drone(x + Math.cos(a) * rr, y, z + Math.sin(a) * rr, a, 0.8 * (1 - v), CHITIN);
        }
        Vec3 back = new Vec3(x - c.sunX * r * 0.3, ay + h * 0.7, z - c.sunZ * r * 0.3);
        double open = EvoShared.easeOutBack(v / 0.5);
        for (int k = -1; k <= 1; k += 2) {
            // The two wings spread to either side along (-sunZ, sunX), perpendicular to the offset
            // of the back.
            Vec3 tip = back.add(-c.sunZ * k * h * 0.9 * open, h * 0.5 * open, c.sunX * k * h * 0.9 * open);
            FxGeometry.fang(EvoShared.out, EvoShared.cam, back, tip, new Vec3(0, -0.3 * h, 0), (float) (0.4 * h), WING,
                    (float) EvoShared.clamp01(0.7 * flash + 0.1));
        }
        EvoShared.puff(x, ay + h * 0.55, z, r * (1.0 + v), WING, ACID, 0.6 * flash, 16);
        EvoShared.floorDisc(x, gy, z, r + 4.0 * EvoShared.easeOut(v), 32, ACID, CHITIN_DARK, 0.35 * (1 - v));
    }

    /** The cocoon's plates: laid one by one as {@code grown} rises, split and flung as {@code split} rises. */
    private static void cocoon(double grown, double split) {
        for (int i = 0; i < PLATES; i++) {
            // Plate i starts to show once grown * PLATES passes i, so plates appear in index
            // order.
            double show = EvoShared.smooth(grown * PLATES - i);
            // Plates fade out while split goes from 0.3 to 0.7.
            double fade = 1.0 - EvoShared.smooth((split - 0.3) / 0.4);
            if (show * fade <= 0.003) continue;
            // Two rings of seven: plates 0 to 6 sit at 0.35 of the height, plates 7 to 13 at 0.7,
            // turned half a step (PI/7) so they fall between the lower ones.
            double a = EvoShared.TAU * i / 7.0 + (i >= 7 ? Math.PI / 7 : 0);
            double lat = i >= 7 ? 0.7 : 0.35;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // At split = 1 a plate has moved 3 blocks outward and 1.2 blocks up.
            double rr = r * 1.05 + split * 3.0;
            Vec3 p = new Vec3(x + out.x * rr, ay + h * lat + split * 1.2, z + out.z * rr);
            FxGeometry.plate(EvoShared.out, EvoShared.cam, p, out, EvoShared.UP_AXIS, (float) (0.35 * h * 0.5 + 0.1),
                    (float) (0.05 * h), (float) (0.02 * h), 6, ACID, CHITIN_DARK, (float) EvoShared.clamp01(show * fade));
        }
    }

    private static void drone(double px, double py, double pz, double heading, double alpha, int color) {
        if (alpha <= 0.003) return;
        EvoShared.puff(px, py, pz, 0.04 + 0.01 * h, color, CHITIN_DARK, alpha, 6);
        // Blurred wings: a short cross-stroke that beats with the clock.
        double w = 0.06 * Math.abs(Math.sin(EvoShared.fsec * 40 + px * 7));
        FxGeometry.segment(EvoShared.out, EvoShared.cam, EvoShared.LEFT, EvoShared.UP,
                new Vec3(px - Math.sin(heading) * w, py + w, pz + Math.cos(heading) * w),
                new Vec3(px + Math.sin(heading) * w, py + w, pz - Math.cos(heading) * w), 0.02f, WING, (float) (0.6 * alpha));
    }
}
