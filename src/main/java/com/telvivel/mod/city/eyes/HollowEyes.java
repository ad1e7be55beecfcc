package com.telvivel.mod.city.eyes;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxRenderTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The client painting every {@link S2C_HollowEyesPacket} eye pair. */
public final class HollowEyes {
    /**
     * Holds only static state; never instantiated.
     */
    private HollowEyes() {}

    /**
     * One pair of eyes: {@code at} is the middle of the face, which looks out along
     * {@code facing}; the eyes stand {@code apart} blocks from each other and {@code nose} blocks
     * out from the face, each {@code wide} by {@code tall}. They open only while the watcher is
     * inside {@code hall}.
     */
    public record Gaze(Vec3 at, Direction facing, float apart, float wide, float tall, float nose, AABB hall) {}

    private static final int SIDES = 12;
    private static final int GLOW = 0xFF3A1E;
    private static final int RIM = 0x600A04;
    private static final int PUPIL = 0xFFE6B0;
    private static final float GLOW_ALPHA = 0.85F;
    /** The pupil is this share of the eye's size. */
    private static final float PUPIL_SHARE = 0.35F;

    /**
     * Null until a packet arrives and after clear(), so no loaded level matches and nothing is
     * drawn.
     */
    private static ResourceLocation dimension;
    /**
     * Replaced whole on each show(), never mutated, so render() can iterate it without copying.
     */
    private static List<Gaze> gazes = List.of();

    /** Adopt a fresh set of eyes for the given dimension. */
    public static void show(ResourceLocation level, List<Gaze> all) {
        dimension = level;
        // List.copyOf throws on null entries, and later changes to all are not seen here.
        gazes = List.copyOf(all);
    }

    /** Forget every eye. */
    public static void clear() {
        show(null, List.of());
    }

    /** Paint every open pair of eyes for this frame, in its own additive batch. */
    public static void render(MultiBufferSource.BufferSource source, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float partialTick) {
        if (gazes.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // While dimension is null, equals is always false, so nothing is drawn after clear().
        if (mc.level == null || !mc.level.dimension().location().equals(dimension)) {
            return;
        }
        VertexConsumer light = source.getBuffer(FxRenderTypes.FX_ADDITIVE);
        for (Gaze gaze : gazes) {
            // Eyes watch only whoever stands in their hall.
            if (!gaze.hall().contains(cam)) {
                continue;
            }
            Vec3 out = new Vec3(gaze.facing().getStepX(), gaze.facing().getStepY(), gaze.facing().getStepZ());
            // Across the face and up it; a face looking up or down lies flat, its up running north.
            Vec3 across = gaze.facing().getAxis().isHorizontal() ? new Vec3(-out.z, 0, out.x) : new Vec3(1, 0, 0);
            Vec3 up = gaze.facing().getAxis().isHorizontal() ? new Vec3(0, 1, 0) : new Vec3(0, 0, -1);
            Vec3 middle = gaze.at().add(out.scale(gaze.nose()));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 eye = middle.add(across.scale(side * gaze.apart() / 2.0));
                oval(light, cam, eye, across, up, gaze.wide() / 2.0, gaze.tall() / 2.0, GLOW, RIM, GLOW_ALPHA);
                // The pupil turns toward the watcher, kept inside the eye.
                Vec3 to = cam.subtract(eye).normalize();
                // The pupil's travel plus its own half size equals the eye's half size. For a
                // 1-wide eye, reach is 0.325 and the pupil's half-width is 0.175. Because to is a
                // unit vector, the two dot products can't both be 1, so the pupil stays inside the
                // oval and not just inside its box.
                double reachX = gaze.wide() / 2.0 * (1.0 - PUPIL_SHARE);
                double reachY = gaze.tall() / 2.0 * (1.0 - PUPIL_SHARE);
                Vec3 pupil = eye.add(across.scale(to.dot(across) * reachX)).add(up.scale(to.dot(up) * reachY))
                        .add(out.scale(0.01));
                oval(light, cam, pupil, across, up, gaze.wide() / 2.0 * PUPIL_SHARE, gaze.tall() / 2.0 * PUPIL_SHARE,
                        PUPIL, GLOW, 1.0F);
            }
        }
        // The additive batch is flushed only here, after every eye has been drawn into it.
        source.endBatch(FxRenderTypes.FX_ADDITIVE);
    }

    /** A filled oval fanned from its centre, bright in the middle and clear at the rim. */
    private static void oval(VertexConsumer out, Vec3 cam, Vec3 c, Vec3 across, Vec3 up, double halfWide,
            double halfTall, int centre, int rim, float alpha) {
        for (int i = 0; i < SIDES; i++) {
            // 12 slices of 30 degrees each.
            double t0 = Math.PI * 2 / SIDES * i;
            double t1 = Math.PI * 2 / SIDES * (i + 1);
            Vec3 p0 = c.add(across.scale(Math.cos(t0) * halfWide)).add(up.scale(Math.sin(t0) * halfTall));
            Vec3 p1 = c.add(across.scale(Math.cos(t1) * halfWide)).add(up.scale(Math.sin(t1) * halfTall));
            // The centre is repeated so each fan triangle fills a whole quad.
            FxGeometry.quadShaded(out, cam,
                    c.x, c.y, c.z, centre, alpha,
                    p0.x, p0.y, p0.z, rim, 0.0F,
                    p1.x, p1.y, p1.z, rim, 0.0F,
                    c.x, c.y, c.z, centre, alpha);
        }
    }
}
