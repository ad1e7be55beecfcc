package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.casino.game.Ferris;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the wheel's lights as additive, camera-facing discs over its bulbs and
 * car lamps.
 *
 * Each bulb disc grows with its distance from the camera, up to {@link #MOST},
 * so far lights stay visible. Each disc is pulled {@link #PULL} blocks toward
 * the camera so it draws in front of the bulb it lights.
 */
final class FerrisGlow {

    // Segments around each disc.
    private static final int SEGMENTS = 10;

    // Disc radius for a bulb and for a car lamp, and the bulb disc's alpha.
    private static final float BULB = 0.55F;
    private static final float LAMP = 0.80F;
    private static final float ALPHA = 0.85F;

    // Alpha of a car lamp disc at full night.
    private static final float LAMP_ALPHA = 0.7F;

    // The wide, faint disc a spilling bulb casts around itself.
    private static final float SPILL = 1.9F;
    private static final float SPILL_ALPHA = 0.14F;
    // Fraction of a disc's radius drawn at full alpha before it fades out.
    private static final float CORE = 0.5F;

    // How far each disc is pulled toward the camera.
    private static final double PULL = 0.15;

    // Growth: a disc keeps its size within NEAR blocks, grows with distance
    // beyond it and stops at MOST times its size. The spill disc stops growing
    // at SPILL_GROW; FAR_STRONGER caps how much brighter a grown disc gets.
    private static final float SPILL_GROW = 2.0F;
    private static final float FAR_STRONGER = 1.4F;
    private static final double NEAR = 20.0;
    private static final double MOST = 4.0;

    // Wheels whose hub is farther than this from the camera are not drawn.
    private static final double SEEN = 192.0;

    private FerrisGlow() {}

    /**
     * Draws the glow of every known wheel within {@link #SEEN} blocks; nothing
     * while it is day.
     */
    static void render(MultiBufferSource.BufferSource source, Matrix4f pose, Camera camera, float partial) {
        // Nothing is drawn before a level exists; below a night factor of 0.02 every disc would be
        // too faint to show.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float night = FerrisLights.night(level, partial);
        if (night <= 0.02F) return;

        Vec3 cam = camera.getPosition();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        double t = FerrisLights.drawnAt(level, partial);
        // The additive buffer is fetched only once some wheel is in range, so a frame with no
        // wheel nearby neither opens nor ends a batch.
        VertexConsumer out = null;

        for (Map.Entry<BlockPos, FerrisView> e : Views.wheels()) {
            BlockState state = level.getBlockState(e.getKey());
            if (!(state.getBlock() instanceof StationBlock block)) continue;
            Place place = block.place(e.getKey(), state);
            double[] hub = place.point(0.5, 0.5, 0.5);
            // Compared squared to skip a square root per wheel; SEEN of 192 gives a limit of
            // 36864.
            if (cam.distanceToSqr(hub[0], hub[1], hub[2]) > SEEN * SEEN) continue;
            if (out == null) out = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
            // A final copy, so the bulb lambda below can capture the buffer.
            VertexConsumer to = out;
            FerrisView view = e.getValue();
            double turn = view.motion().angle(t);
            // The show clock runs in seconds, so game ticks are divided by 20 (one second per 20
            // ticks).
            FerrisLights.Lit lit = FerrisLights.lit(turn, t / 20.0, night);

            // Bulbs too dim to matter are skipped.
            FerrisLights.each(lit, turn, (x, y, z, size, color, glow, spills) -> {
                if (glow < 0.04F) return;
                double[] w1 = place.point(0.5 + x, 0.5 + y, 0.5 + z);
                float grow = farther(w1, cam);
                disc(to, pose, w1, cam, left, up, BULB * grow, color,
                        ALPHA * glow * Math.min(FAR_STRONGER, 0.85F + 0.15F * grow));
                // The spill disc grows at most twofold, so at grow 4 it has a radius of 3.8, not
                // 7.6.
                if (spills) disc(to, pose, w1, cam, left, up,
                        SPILL * Math.min(grow, SPILL_GROW), color, SPILL_ALPHA * glow);
            });

            // One lamp per car.
            for (int i = 0; i < 12; i++) {
                // Twelve cars; each lamp hangs 2.9 up in its car's frame, which follows the
                // wheel's turn and that car's swing.
                double[] lamp = Ferris.inCar(turn, i, view.swing(i, partial), 0, 2.9, 0);
                double[] w = place.point(0.5 + lamp[0], 0.5 + lamp[1], 0.5 + lamp[2]);
                // Lamps keep a fixed radius and fade only with night, not with any show.
                disc(to, pose, w, cam, left, up, LAMP,
                        FerrisLights.LAMPS[i % FerrisLights.LAMPS.length], LAMP_ALPHA * night);
            }
        }
        // Flushes the additive batch now so these discs are drawn in this pass.
        if (out != null) source.endBatch(FxRenderTypes.FX_ADDITIVE);
    }

    /** How much to grow a disc at {@code at}, seen from {@code cam}. */
    private static float farther(double[] at, Vec3 cam) {
        double far = Math.sqrt(cam.distanceToSqr(at[0], at[1], at[2]));
        // No growth within NEAR; for example 40 blocks gives 2.0, and 80 or more gives the cap of
        // 4.0.
        return (float) Math.max(1.0, Math.min(MOST, far / NEAR));
    }

    private static void disc(VertexConsumer v, Matrix4f pose, double[] at, Vec3 cam,
            Vector3f left, Vector3f up, float radius, int color, float alpha) {
        // Camera-relative centre, pulled PULL blocks toward the camera unless
        // the disc is already very close.
        double dx = at[0] - cam.x, dy = at[1] - cam.y, dz = at[2] - cam.z;
        double far = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Within 0.3 blocks the pull is skipped, since PULL would then cross or nearly reach the
        // camera and flip or collapse the disc.
        if (far > 0.3) {
            // Scales the offset so its length drops by exactly PULL; at 10 blocks k is 0.985.
            double k = (far - PULL) / far;
            dx *= k;
            dy *= k;
            dz *= k;
        }
        float cx = (float) dx, cy = (float) dy, cz = (float) dz;
        float r = FxGeometry.red(color), g = FxGeometry.green(color), b = FxGeometry.blue(color);

        float inner = radius * CORE;
        // Ten segments, each adding two quads: a flat-alpha core and a ring that fades to zero at
        // the edge.
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = i * Math.PI * 2 / SEGMENTS, a1 = (i + 1) * Math.PI * 2 / SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // A solid core out to CORE of the radius, then a ring fading to
            // nothing at the edge.
            ring(v, pose, cx, cy, cz, left, up, c0, s0, c1, s1, 0, inner, r, g, b, alpha, alpha);
            ring(v, pose, cx, cy, cz, left, up, c0, s0, c1, s1, inner, radius, r, g, b, alpha, 0);
        }
    }

    /**
     * One quad from radius r0 to r1 between two angles; alpha a0 on the inner edge and a1 on the
     * outer.
     */
    private static void ring(VertexConsumer v, Matrix4f pose, float cx, float cy, float cz,
            Vector3f left, Vector3f up, float c0, float s0, float c1, float s1,
            float r0, float r1, float r, float g, float b, float a0, float a1) {
        vertex(v, pose, cx, cy, cz, left, up, c0 * r0, s0 * r0, r, g, b, a0);
        vertex(v, pose, cx, cy, cz, left, up, c0 * r1, s0 * r1, r, g, b, a1);
        vertex(v, pose, cx, cy, cz, left, up, c1 * r1, s1 * r1, r, g, b, a1);
        vertex(v, pose, cx, cy, cz, left, up, c1 * r0, s1 * r0, r, g, b, a0);
    }

    /** One corner of a disc that faces the camera. */
    private static void vertex(VertexConsumer v, Matrix4f pose, float cx, float cy, float cz,
            Vector3f left, Vector3f up, float across, float upward,
            float r, float g, float b, float a) {
        // Corners are spread along the camera's left and up vectors, so the disc always faces the
        // viewer.
        v.addVertex(pose,
                        cx + left.x() * across + up.x() * upward,
                        cy + left.y() * across + up.y() * upward,
                        cz + left.z() * across + up.z() * upward)
                .setColor(r, g, b, a);
    }
}
