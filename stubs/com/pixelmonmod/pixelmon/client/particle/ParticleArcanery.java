// Stand-in for Pixelmon's arcanery particle: a textured quad that faces the camera, with a turn.
// Particles wait in one queue that dispatch draws each frame, in render order, one draw call each
// (the buffers count their vertices and draws), then empties.
package com.pixelmonmod.pixelmon.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ParticleArcanery {
    /** Farther particles first, so nearer ones blend over them. */
    private static final Comparator<ParticleArcanery> RENDER_ORDER = Comparator.comparingDouble(
            (ParticleArcanery p) -> -p.info.getPosition().distanceToSqr(p.x, p.y, p.z));
    private static final List<ParticleArcanery> PARTICLE_QUEUE = new ArrayList<>();

    /** The camera this particle is drawn for. */
    public Camera info;
    private final ParticleEffect effect;
    private final ResourceLocation texture;
    public double x;
    public double y;
    public double z;
    public float size = 0.1F;
    private float angle;
    private float prevAngle;
    private boolean alive = true;

    public ParticleArcanery(ParticleEffect effect, ResourceLocation texture, Camera info, double x, double y, double z) {
        this.effect = effect;
        this.texture = texture;
        this.info = info;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Queues this particle for the next dispatch. */
    public void queue() { PARTICLE_QUEUE.add(this); }

    public boolean isAlive() { return alive; }

    public void remove() { alive = false; }

    public ParticleEffect getEffect() { return effect; }

    public ResourceLocation getTexture() { return texture; }

    public float getAngle() { return angle; }

    public float getPrevAngle() { return prevAngle; }

    /** Draws this particle alone: its own buffer and draw call. */
    public void render(PoseStack matrix, Tesselator tesselator, MultiBufferSource.BufferSource buffers, float partialTick) {
        if (texture != null) RenderSystem.setShaderTexture(0, texture);
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        Quaternionf rotation = new Quaternionf();
        SingleQuadParticle.FacingCameraMode.LOOKAT_XYZ.setRotation(rotation, info, partialTick);
        if (angle != 0.0F) rotation.rotateZ(Mth.lerp(partialTick, prevAngle, angle));
        renderRotatedQuad(buffer, info, rotation, partialTick);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /** The four corners of the quad, turned by the rotation, around the particle's place. */
    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTick) {
        float px = (float) (x - camera.getPosition().x);
        float py = (float) (y - camera.getPosition().y);
        float pz = (float) (z - camera.getPosition().z);
        float[][] corners = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        for (float[] c : corners) {
            Vector3f v = new Vector3f(c[0], c[1], 0).rotate(rotation).mul(size).add(px, py, pz);
            buffer.addVertex(v.x(), v.y(), v.z()).setUv((c[0] + 1) / 2, (c[1] + 1) / 2).setColor(255, 255, 255, 255).setUv2(240, 240);
        }
    }

    public static void dispatch(PoseStack matrix, Tesselator tesselator, float partialTick, MultiBufferSource.BufferSource buffers) {
        ParticleEvents.arcaneryParticleCount = 0;
        PARTICLE_QUEUE.sort(RENDER_ORDER);
        for (ParticleArcanery particle : PARTICLE_QUEUE) {
            if (!particle.isAlive()) continue;
            particle.effect.preRender(particle, partialTick);
            if (particle.effect.customRenderer()) particle.effect.render(matrix, particle, tesselator, buffers, partialTick);
            else particle.render(matrix, tesselator, buffers, partialTick);
            particle.effect.postRender(particle, partialTick);
            ParticleEvents.arcaneryParticleCount++;
        }
        PARTICLE_QUEUE.clear();
    }
}
