/*
 * Keeps one dimension's lamps in static state, replaced whole by show and emptied by clear, and
 * paints them each frame. render returns at once unless there are lamps and the client's level is
 * that dimension. It then works out a night-scaled strength and a shared rotation angle. For each
 * lamp near enough it draws two opposite beams, each once as a bright core and once as a wider,
 * dimmer halo, into one additive buffer that it flushes at the end. beam cuts a beam into slices
 * of a widening four-sided pipe, and face emits each side as quads fading from its middle line to
 * clear edges.
 */
package com.telvivel.mod.city.light;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The client painting every {@link S2C_LighthousePacket} lamp. */
public final class Lighthouse {
    private Lighthouse() {}

    /** Milliseconds for one full turn of the beams. */
    private static final long TURN_MS = 14_000L;
    /**
     * Half-width and half-height of a beam at distance zero, in blocks, before girth scales them.
     */
    private static final float BASE_WIDE = 0.45F;
    private static final float BASE_TALL = 0.35F;
    /**
     * Growth of the half-width and half-height per block of distance: with girth 1 at distance 66
     * the half-width is 0.45 + 0.05 × 66 = 3.75.
     */
    private static final float OPEN_WIDE = 0.05F;
    private static final float OPEN_TALL = 0.028F;
    /** The beams are tilted a hair below the horizon. */
    private static final float DIP = (float) Math.toRadians(1.2);
    /**
     * Number of lengthwise segments per beam; each carries its own alpha and size at both ends.
     */
    private static final int SLICES = 16;
    private static final int CORE = 0xFFF2D0;
    private static final int HALO = 0xFFC870;
    /**
     * Multiplier applied to the halo's widths and heights, relative to the core's girth of 1.
     */
    private static final float HALO_GIRTH = 2.4F;
    private static final float CORE_ALPHA = 0.7F;
    private static final float HALO_ALPHA = 0.2F;
    /** A beam keeps a floor of this much in full daylight. */
    private static final float BY_DAY = 0.12F;
    /** Distance past a lamp's reach beyond which its beams are not drawn. */
    private static final double SEEN_BEYOND = 400.0;

    /**
     * Null after clear; render compares the level's dimension against it.
     */
    private static ResourceLocation dimension;
    /**
     * Always an unmodifiable list, and show swaps the whole reference, so the list render walks
     * never changes under it.
     */
    private static List<S2C_LighthousePacket.Lamp> lamps = List.of();

    /** Adopt a fresh set of lamps for the given dimension. */
    public static void show(ResourceLocation level, List<S2C_LighthousePacket.Lamp> all) {
        dimension = level;
        // List.copyOf detaches the lamps from the caller's list and throws on a null element.
        lamps = List.copyOf(all);
    }

    /** Forget every lamp. */
    public static void clear() {
        show(null, List.of());
    }

    /** Paint every lamp's twin beams for this frame. */
    public static void render(MultiBufferSource.BufferSource source, Matrix4f pose, Vec3 cam, float partialTick) {
        if (lamps.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(dimension)) {
            return;
        }
        // Star brightness is doubled and clamped: 0.25 gives night 0.5 and strength 0.12 + 0.5 ×
        // 0.88 = 0.56, and anything from 0.5 up gives full strength.
        float night = Mth.clamp(mc.level.getStarBrightness(partialTick) * 2.0F, 0.0F, 1.0F);
        float strength = Mth.lerp(night, BY_DAY, 1.0F);
        // Wall-clock time, not game ticks, drives the spin: 3,500 ms into a 14,000 ms turn gives
        // an angle of π/2.
        long turn = Util.getMillis() % TURN_MS;
        double angle = (double) turn / TURN_MS * Math.PI * 2.0;

        VertexConsumer light = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
        for (S2C_LighthousePacket.Lamp lamp : lamps) {
            // A lamp reaching 100 blocks is drawn while the camera is within 500; comparing
            // squared distances avoids a square root.
            double seen = lamp.reach() + SEEN_BEYOND;
            if (cam.distanceToSqr(lamp.at()) > seen * seen) {
                continue;
            }
            for (int b = 0; b < 2; b++) {
                // The second beam is offset by half a turn, so the pair points opposite ways.
                double yaw = angle + b * Math.PI;
                beam(light, pose, cam, lamp, yaw, 1.0F, CORE, CORE_ALPHA * strength);
                beam(light, pose, cam, lamp, yaw, HALO_GIRTH, HALO, HALO_ALPHA * strength);
            }
        }
        // Flushes the additive vertices now, within this render stage.
        source.endBatch(FxRenderTypes.FX_ADDITIVE);
    }

    /**
     * One beam body as a square pipe that widens and grows taller with distance.
     * Brightness falls away from the mouth toward the tip.
     */
    private static void beam(VertexConsumer out, Matrix4f pose, Vec3 cam, S2C_LighthousePacket.Lamp lamp,
            double yaw, float girth, int color, float alpha) {
        float cos = (float) Math.cos(yaw);
        float sin = (float) Math.sin(yaw);
        float level = Mth.cos(DIP);
        float down = Mth.sin(DIP);
        // along points along the yaw tipped down by DIP, across is horizontal and perpendicular to
        // it, and up is perpendicular to both; all three are unit length and mutually
        // perpendicular.
        float[] along = {cos * level, -down, sin * level};
        float[] across = {-sin, 0.0F, cos};
        float[] up = {cos * down, level, sin * down};

        float r = FxGeometry.red(color);
        float g = FxGeometry.green(color);
        float b = FxGeometry.blue(color);
        // The lamp's position relative to the camera, so vertex coordinates stay small floats.
        float ox = (float) (lamp.at().x - cam.x);
        float oy = (float) (lamp.at().y - cam.y);
        float oz = (float) (lamp.at().z - cam.z);
        float length = lamp.reach() - lamp.start();

        for (int i = 0; i < SLICES; i++) {
            float t0 = (float) i / SLICES;
            float t1 = (float) (i + 1) / SLICES;
            // With start 2 and reach 66 the first slice spans distances 2 to 6, and its alphas are
            // scaled by fade(0) = 1 and fade(1/16) ≈ 0.88.
            float d0 = lamp.start() + length * t0;
            float d1 = lamp.start() + length * t1;
            float a0 = alpha * fade(t0);
            float a1 = alpha * fade(t1);

            // w and h are half-extents: faces sit at ±h along up and ±w along across.
            float w0 = girth * (BASE_WIDE + OPEN_WIDE * d0);
            float w1 = girth * (BASE_WIDE + OPEN_WIDE * d1);
            float h0 = girth * (BASE_TALL + OPEN_TALL * d0);
            float h1 = girth * (BASE_TALL + OPEN_TALL * d1);

            float[] c0 = {ox + along[0] * d0, oy + along[1] * d0, oz + along[2] * d0};
            float[] c1 = {ox + along[0] * d1, oy + along[1] * d1, oz + along[2] * d1};

            // side -1 and 1 give opposite faces; the first call draws the top and bottom spread
            // across the width, the second the left and right spread over the height.
            for (int side = -1; side <= 1; side += 2) {
                face(out, pose, r, g, b, a0, a1, c0, c1, up, side * h0, side * h1, across, w0, w1);
                face(out, pose, r, g, b, a0, a1, c0, c1, across, side * w0, side * w1, up, h0, h1);
            }
        }
    }

    /** One face of the pipe between two slices, opaque along its middle line and clear at its edges. */
    private static void face(VertexConsumer v, Matrix4f pose, float r, float g, float b, float a0, float a1,
            float[] c0, float[] c1, float[] out, float off0, float off1, float[] span, float spread0, float spread1) {
        // Middle line of the face at each slice end, pushed off the beam's axis along out.
        float m0x = c0[0] + out[0] * off0;
        float m0y = c0[1] + out[1] * off0;
        float m0z = c0[2] + out[2] * off0;
        float m1x = c1[0] + out[0] * off1;
        float m1y = c1[1] + out[1] * off1;
        float m1z = c1[2] + out[2] * off1;
        // Each half runs from the middle line out to one edge, so a face is two quads whose
        // vertices go middle, edge, edge, middle.
        for (int half = -1; half <= 1; half += 2) {
            float e0x = m0x + span[0] * spread0 * half;
            float e0y = m0y + span[1] * spread0 * half;
            float e0z = m0z + span[2] * spread0 * half;
            float e1x = m1x + span[0] * spread1 * half;
            float e1y = m1y + span[1] * spread1 * half;
            float e1z = m1z + span[2] * spread1 * half;
            v.addVertex(pose, m0x, m0y, m0z).setColor(r, g, b, a0);
            v.addVertex(pose, e0x, e0y, e0z).setColor(r, g, b, 0.0F);
            v.addVertex(pose, e1x, e1y, e1z).setColor(r, g, b, 0.0F);
            v.addVertex(pose, m1x, m1y, m1z).setColor(r, g, b, a1);
        }
    }

    /** Brightness falling away from the mouth, run quadratically so the beam tapers visibly. */
    private static float fade(float along) {
        // The mouth gives 1, halfway gives 0.25 and the tip gives 0, so the last slice ends fully
        // clear.
        float left = 1.0F - along;
        return left * left;
    }
}
