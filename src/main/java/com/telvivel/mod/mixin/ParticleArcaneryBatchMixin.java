package com.telvivel.mod.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.pixelmonmod.pixelmon.client.particle.ParticleArcanery;
import com.pixelmonmod.pixelmon.client.particle.ParticleEffect;
import com.pixelmonmod.pixelmon.client.particle.ParticleEvents;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Batched rendering for Pixelmon's arcanery particles. This replaces
 * {@code dispatch} so that consecutive plain particles sharing a texture are
 * filled into one buffer and uploaded with a single draw call, reusing
 * Pixelmon's own {@code renderRotatedQuad} for the geometry.
 *
 * <p>Custom-renderer effects and particles without a texture flush the pending
 * batch and are drawn on their own, exactly where they fall in the sorted
 * queue, so the draw order is preserved.</p>
 */
@Mixin(value = ParticleArcanery.class, remap = false)
public abstract class ParticleArcaneryBatchMixin {

    @Shadow @Final private static Comparator<ParticleArcanery> RENDER_ORDER;
    @Shadow @Final private static List<ParticleArcanery> PARTICLE_QUEUE;

    @Shadow
    protected abstract void renderRotatedQuad(VertexConsumer buffer, Camera camera,
                                              Quaternionf rotation, float partialTick);

    @Inject(method = "dispatch(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/Tesselator;FLnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void prime$batchedDispatch(PoseStack matrix, Tesselator tesselator,
                                              float partialTick,
                                              MultiBufferSource.BufferSource buffers,
                                              CallbackInfo ci) {
        // Always cancelled, so Pixelmon's own dispatch never runs while this hook applies.
        ci.cancel();

        // The count is reset each frame and counts only batched particles, not custom or
        // untextured ones.
        ParticleEvents.arcaneryParticleCount = 0;
        if (PARTICLE_QUEUE.isEmpty()) {
            return;
        }
        if (Minecraft.useFancyGraphics()) {
            // Sorting happens only with fancy graphics; otherwise queue order is the draw order.
            PARTICLE_QUEUE.sort(RENDER_ORDER);
        }
        Minecraft mc = Minecraft.getInstance();

        // the in-progress batch: a shared buffer and the texture it batches under;
        // null means nothing pending
        BufferBuilder batch = null;
        ResourceLocation batchTexture = null;
        Quaternionf rotation = new Quaternionf();

        for (ParticleArcanery particle : PARTICLE_QUEUE) {
            // While paused nothing is drawn, yet the queue is still cleared at the end.
            if (particle == null || !particle.isAlive() || mc.isPaused()) {
                continue;
            }
            ParticleEffect effect = particle.getEffect();

            if (effect.customRenderer()) {
                // a custom renderer keeps its place in the sorted stream: close the
                // batch and draw it stand-alone
                batch = prime$flush(batch);
                effect.preRender(particle, partialTick);
                effect.render(matrix, particle, tesselator, buffers, partialTick);
                effect.postRender(particle, partialTick);
                continue;
            }

            ResourceLocation texture = particle.getTexture();
            if (texture == null) {
                // no texture to batch under: close the batch and let the particle
                // draw itself
                batch = prime$flush(batch);
                effect.preRender(particle, partialTick);
                particle.render(matrix, tesselator, buffers, partialTick);
                effect.postRender(particle, partialTick);
                continue;
            }

            // A batch only ever holds one texture, because it is bound once when the batch opens.
            if (batch != null && !texture.equals(batchTexture)) {
                // a different texture closes the current batch
                batch = prime$flush(batch);
            }
            if (batch == null) {
                // open a new batch with the particle shader and this texture
                RenderSystem.enableDepthTest();
                RenderSystem.activeTexture(GL13.GL_TEXTURE2);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                RenderSystem.disableBlend();
                RenderSystem.depthMask(true);
                RenderSystem.setShader(GameRenderer::getParticleShader);
                RenderSystem.setShaderTexture(0, texture);
                batch = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
                batchTexture = texture;
            }

            effect.preRender(particle, partialTick);
            ParticleEvents.arcaneryParticleCount++;
            // The rotation object is reused across particles and rebuilt from the camera each
            // time, so no earlier spin carries over.
            SingleQuadParticle.FacingCameraMode.LOOKAT_XYZ.setRotation(rotation, particle.info, partialTick);
            float angle = particle.getAngle();
            if (angle != 0.0F) {
                rotation.rotateZ(Mth.lerp(partialTick, particle.getPrevAngle(), angle));
            }
            ((ParticleArcaneryBatchMixin) (Object) particle)
                    .renderRotatedQuad(batch, particle.info, rotation, partialTick);
            effect.postRender(particle, partialTick);
        }

        // Draws whatever batch is left after the loop, then empties the queue for next frame.
        prime$flush(batch);
        PARTICLE_QUEUE.clear();
    }

    // upload the pending batch, if any; returns null so the caller can clear its
    // buffer slot
    @Unique
    private static BufferBuilder prime$flush(BufferBuilder batch) {
        if (batch == null) {
            return null;
        }
        // Blending is set at upload time, so the open state's disableBlend never applies to the
        // batched quads.
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        BufferUploader.drawWithShader(batch.buildOrThrow());
        return null;
    }
}
