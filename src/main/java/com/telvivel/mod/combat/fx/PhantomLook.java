package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.fx.sovereign.SovereignPalette;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * How a phantom sovereign is drawn: its body see-through and wavering (the body's render type
 * swapped for its translucent phantom form, every vertex's alpha scaled by the frame), and a glow
 * in its palette's rim colour laid over it.
 */
public final class PhantomLook {

    /** One render's phantom state: how opaque the body is and how bright the glow. */
    public record Frame(float bodyAlpha, float glowAlpha) {}

    private PhantomLook() {
    }

    /** This frame's look of a phantom: the body wavers between half and three quarters opaque. */
    public static Frame frame(SovereignEntity entity, PoseStack pose) {
        // The entity id shifts the phase by 1.7 ticks per id, so several phantoms do not waver in
        // step.
        double t = FxClock.ticks() + entity.getId() * 1.7;
        // A product of two sines with unrelated periods stays within -1..1, so waver stays within
        // 0..1 and does not repeat in an obvious way.
        float waver = (float) (0.5 + 0.5 * Math.sin(t * 0.11) * Math.sin(t * 0.037 + 1.3));
        // The body runs from 0.5 to 0.75 opaque, and the glow runs from 0.35 to 0.65. The glow is
        // brightest when the body is faintest.
        return new Frame(0.5F + 0.25F * waver, 0.35F + 0.3F * (1.0F - waver));
    }

    /** The body's phantom render type. */
    public static RenderType bodyType(RenderType base) {
        return FxRenderTypes.phantom(base);
    }

    /** Buffers that draw the body in its phantom form, with the frame's alpha. */
    public static MultiBufferSource buffers(MultiBufferSource source, Frame frame) {
        // Every render type the body asks for is swapped for its phantom form before the alpha is
        // scaled.
        return type -> alpha(source.getBuffer(bodyType(type)), frame.bodyAlpha());
    }

    /** The glow buffer, with the frame's glow alpha. */
    public static VertexConsumer glow(VertexConsumer buffer, Frame frame) {
        return alpha(buffer, frame.glowAlpha());
    }

    /** The glow colour of a sovereign type: its palette's rim. */
    public static int glowColor(String sovType) {
        // The alpha byte is forced to full, whatever the rim value holds in its top bits.
        return 0xFF000000 | SovereignPalette.of(sovType).rim();
    }

    /** Passes every vertex on with its alpha scaled. */
    private static VertexConsumer alpha(VertexConsumer delegate, float k) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                // The alpha is scaled and truncated, so 255 at k = 0.6 gives 153. With k in 0..1
                // the result stays within 0..a.
                delegate.setColor(r, g, b, (int) (a * k));
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                delegate.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                delegate.setNormal(x, y, z);
                return this;
            }
        };
    }
}
