package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Light drawn over an active Healer: strands spiral up around each seated ball while it heals,
 * and when the treatment ends a bloom and a spray of motes fade out over it.
 *
 * <p>Everything hangs off the {@link HealerSpin#USES} records.
 */
public final class HealerLightFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PINK = 0xFFFF5FA8;
    private static final int ROSE = 0xFFFFB0D4;
    private static final int MINT = 0xFF8CFFDA;

    /**
     * Ball anchors in the cabinet's own space: horizontal offsets (x, z) in blocks from the
     * block's centre.
     */
    private static final double[][] SLOTS = {
            { -0.155, 0.25 }, { 0.155, 0.25 },
            { -0.155, 0.00 }, { 0.155, 0.00 },
            { -0.155, -0.25 }, { 0.155, -0.25 },
    };
    /** Ball height above the block's floor. */
    private static final double BALL_Y = 0.77;
    /**
     * Ball radius; the strand radius constant 0.014641 below is this value squared (0.121 ×
     * 0.121).
     */
    private static final double BALL_R = 0.121;
    /**
     * Strands climb from this height to THREAD_TO above the floor, roughly the ball's lower to
     * upper surface given BALL_Y 0.77 and radius 0.121.
     */
    private static final double THREAD_FROM = 0.735;
    private static final double THREAD_TO = 0.921;
    private static final int THREADS = 3;
    private static final int NODES = 10;
    /**
     * Seconds for one strand crest to climb; strands are staggered by a third of this.
     */
    private static final double THREAD_PERIOD = 0.55;
    /** Squared horizontal distance past which nothing is drawn. */
    private static final double CULL_SQ = 40.0 * 40.0;

    private HealerLightFx() {
    }

    public static void render(final VertexConsumer b, final Vec3 cam, final Vector3f left, final Vector3f up, final float partialTick) {
        if (HealerSpin.USES.isEmpty()) {
            return;
        }
        final long now = Util.getMillis();
        for (final HealerSpin.Use use : HealerSpin.USES.values()) {
            final double cx = use.pos.getX() + 0.5;
            final double cz = use.pos.getZ() + 0.5;
            // Only horizontal distance is tested, so height difference never culls.
            if ((cx - cam.x) * (cx - cam.x) + (cz - cam.z) * (cz - cam.z) > CULL_SQ) {
                continue;
            }
            // Model space to world: the cabinet turns with its horizontal facing.
            final double theta = Math.toRadians(facingDegrees(use.facing) + 180.0);
            final double c = Math.cos(theta);
            final double s = Math.sin(theta);
            // 0..1 through the end-of-treatment burst, negative while healing is still running.
            final double burst = use.ended < 0 ? -1.0 : (now - use.ended) / (double) HealerSpin.BURST_MS;

            for (int i = 0; i < SLOTS.length; i++) {
                // Empty slots draw nothing; slots has six entries, matching SLOTS.
                if (!use.slots[i]) {
                    continue;
                }
                // x is mirrored before rotating so slot columns match the model's left and right.
                final double lx = -SLOTS[i][0];
                final double lz = SLOTS[i][1];
                final Vec3 ball = new Vec3(
                        cx + lx * c + lz * s,
                        use.pos.getY() + BALL_Y,
                        cz - lx * s + lz * c);

                if (burst < 0) {
                    healing(b, cam, left, up, use, ball, i, now);
                } else {
                    healed(b, cam, left, up, ball, i, burst);
                }
            }

            // The shared bloom grows from radius 0.55 to 0.9 while its alpha falls quadratically
            // to zero.
            if (burst >= 0 && burst < 1.0) {
                final float glow = (float) Math.pow(1.0 - burst, 2.0);
                FxGeometry.puff(b, cam, left, up, cx, use.pos.getY() + 0.95, cz,
                        (float) (0.55 + 0.35 * burst), PINK, ROSE, 0.35f * glow, 28);
            }
        }
    }

    /** While a ball is healing: strands climbing around it, a glowing core and a couple of sparkles. */
    private static void healing(final VertexConsumer b, final Vec3 cam, final Vector3f left, final Vector3f up,
                                final HealerSpin.Use use, final Vec3 ball, final int slot, final long now) {
        // Ramp the light in with the spin.
        final double t = (now - use.start) / 1000.0;
        // u reaches 1 when the spin ends, so the light builds from 0.45 to full over the spin.
        final float u = (float) Math.min(1.0, t / use.spinSeconds());
        final float build = 0.45f + 0.55f * u;
        final double spin = HealerSpin.spinRadians(use, now);
        final double base = ball.y - BALL_Y;

        // Strands spiralling up around the ball.
        for (int k = 0; k < THREADS; k++) {
            // Each strand and slot starts at a different phase so crests never climb in step; head
            // runs 0..1.3 so the crest can climb past the top and fade out.
            final double head = frac(t / THREAD_PERIOD + (k + slot * 0.37) / THREADS) * 1.3;
            // Strands are spaced evenly around the ball and turn with the cabinet's spin; adding
            // the slot index offsets each ball's pattern.
            thread(b, cam, left, up, ball, base, spin + 2.0 * Math.PI * k / THREADS + slot, head, build);
        }

        // A pulsing bloom over the ball: coloured outer puff, white core.
        final double pulse = 0.5 + 0.5 * Math.sin(t * Math.PI * 4);
        // Pulled toward the camera by about one ball radius so the bloom sits in front of the ball
        // rather than inside it.
        final Vec3 face = toward(ball, cam, 0.12342);
        FxGeometry.puff(b, cam, left, up, face.x, face.y, face.z,
                (float) (0.15 + 0.03 * pulse) * (0.8f + 0.4f * u), PINK, ROSE, 0.55f * build, 20);
        FxGeometry.puff(b, cam, left, up, face.x, face.y, face.z,
                0.07f + 0.03f * u, WHITE, ROSE, 0.6f * build, 16);

        // Sparkles popping up at hashed points just off the ball's surface.
        for (int k = 0; k < 2; k++) {
            final long seed = slot * 7L + k;
            // The hashed offset de-syncs the two sparkles; each whole cycle picks a new hashed
            // spot.
            final double cycle = t / 0.42 + hash(seed, 0);
            final long n = (long) Math.floor(cycle);
            final double f = cycle - n;
            final double a = Math.PI * 2.0 * hash(seed, n + 11);
            // Elevation is biased upward: the hash minus 0.3, times 1.2, spans -0.36 to 0.84
            // radians.
            final double el = (hash(seed, n + 101) - 0.3) * 1.2;
            // Just outside the ball radius of 0.121, so sparkles sit off the surface.
            final double r = 0.1331;
            final Vec3 p = ball.add(
                    Math.cos(a) * Math.cos(el) * r,
                    Math.sin(el) * r,
                    Math.sin(a) * Math.cos(el) * r);
            // Each sparkle grows then shrinks to zero within its cycle, so spot jumps at the cycle
            // boundary aren't seen.
            final float g = (float) Math.sin(Math.PI * f);
            FxGeometry.star(b, cam, left, up, p, new Vec3(0, 1, 0),
                    0.05f * g + 0.01f, 0.007f, WHITE, MINT, 0.9f * g * build, 4, 0.45f);
        }
    }

    /** One helix strand; {@code head} is how far along its climb the crest has got. */
    private static void thread(final VertexConsumer b, final Vec3 cam, final Vector3f left, final Vector3f up,
                               final Vec3 ball, final double base, final double turn, final double head, final float build) {
        final Vec3[] pts = new Vec3[NODES];
        final float[] widths = new float[NODES];
        final int[] colors = new int[NODES];
        final float[] alphas = new float[NODES];
        for (int n = 0; n < NODES; n++) {
            final double q = n / (double) (NODES - 1);
            // The strand trails 0.4 behind its crest; node NODES-1 is the crest.
            final double s = head - 0.4 * (1.0 - q);
            final double sc = Math.max(0.0, Math.min(1.0, s));
            final double y = base + THREAD_FROM + (THREAD_TO - THREAD_FROM) * sc;
            final double dy = y - ball.y;
            // Radius follows the ball's sphere, so the strand hugs its surface.
            final double r = Math.sqrt(Math.max(0.0, 0.014641 - dy * dy)) + 0.022;
            // The strand winds about 1.15 turns from bottom to top.
            final double a = turn + sc * Math.PI * 2.3;
            pts[n] = new Vec3(ball.x + Math.cos(a) * r, y, ball.z + Math.sin(a) * r);

            // Nodes not yet started are hidden; past the top they fade out over 0.3 of the climb.
            final double fade = s < 0 ? 0.0 : s > 1 ? Math.max(0.0, 1.0 - (s - 1) / 0.3) : 1.0;
            widths[n] = (float) (0.008 + 0.018 * q);
            colors[n] = q > 0.75 ? WHITE : q > 0.35 ? ROSE : PINK;
            // Tail nodes are fainter (q squared), so the strand tapers toward its crest's opposite
            // end.
            alphas[n] = (float) (q * q * fade) * build;
        }
        FxGeometry.softStrand(b, cam, left, up, pts, widths, colors, alphas);
    }

    /** After the treatment: a fading bloom, a brief star and motes thrown out of the ball. */
    private static void healed(final VertexConsumer b, final Vec3 cam, final Vector3f left, final Vector3f up,
                               final Vec3 ball, final int slot, final double f) {
        // Guards against a burst still held after it finished, until sweep drops the use.
        if (f >= 1.0) {
            return;
        }
        final float fade = (float) (1.0 - f);
        final float bloom = (float) Math.pow(fade, 1.6);
        final Vec3 face = toward(ball, cam, 0.12342);
        // White core with a coloured halo behind it.
        FxGeometry.puff(b, cam, left, up, face.x, face.y, face.z,
                (float) (0.16 + 0.32 * f), WHITE, PINK, 0.95f * bloom, 24);
        FxGeometry.puff(b, cam, left, up, face.x, face.y, face.z,
                (float) (0.32 + 0.45 * f), PINK, ROSE, 0.45f * bloom, 24);

        // A star for the first part of the burst.
        if (f < 0.45) {
            final float g = (float) (1.0 - f / 0.45);
            FxGeometry.star(b, cam, left, up, face, new Vec3(0, 1, 0),
                    0.26f * g + 0.05f, 0.016f, WHITE, ROSE, g, 4, 0.5f);
        }

        // Motes thrown up and out, with gravity on them.
        final double tt = f * HealerSpin.BURST_MS / 1000.0;
        for (int k = 0; k < 9; k++) {
            // Seeded by slot so each ball's motes take fixed paths across frames.
            final double a = Math.PI * 2.0 * hash(slot, k);
            final double out = 0.25 + 0.45 * hash(slot, k + 40);
            final double vy = 1.1 + 0.9 * hash(slot, k + 80);
            final double x = ball.x + Math.cos(a) * out * tt;
            final double z = ball.z + Math.sin(a) * out * tt;
            // Ballistic arc: starting 0.0726 above the centre, rising at vy and falling with 2.4 ×
            // t², which is half a gravity of 4.8.
            final double y = ball.y + 0.0726 + vy * tt - 2.4 * tt * tt;
            final int col = (k % 3 == 0) ? MINT : (k % 3 == 1) ? WHITE : ROSE;
            FxGeometry.puff(b, cam, left, up, x, y, z, 0.02f + 0.012f * fade, col, col, fade, 10);
        }
    }

    private static double facingDegrees(final Direction facing) {
        return switch (facing) {
            case EAST -> 270.0;
            case WEST -> 90.0;
            case SOUTH -> 180.0;
            default -> 0.0;
        };
    }

    /** {@code p} nudged toward the camera, clamped to at most half the distance to it. */
    private static Vec3 toward(final Vec3 p, final Vec3 cam, final double by) {
        final Vec3 d = cam.subtract(p);
        final double m = d.length();
        // Near-zero distance returns p unchanged to avoid dividing by zero.
        return m < 1.0e-4 ? p : p.add(d.scale(Math.min(by, m * 0.5) / m));
    }

    private static double frac(final double x) {
        return x - Math.floor(x);
    }

    /** Deterministic 0..1 from a seed and a counter; motes need to look random and stay put. */
    private static double hash(final long seed, final long n) {
        // A splitmix-style mixer; the top 53 bits become a double in [0, 1).
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
