// Stand-in for NeoForge's player render events (game bus), posted around a player's render.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.bus.api.Event;

public abstract class RenderPlayerEvent extends Event {
    private final AbstractClientPlayer player;
    private final PlayerRenderer renderer;

    private final com.mojang.blaze3d.vertex.PoseStack poseStack;
    private final net.minecraft.client.renderer.MultiBufferSource buffers;
    private final int packedLight;
    private final float partialTick;

    /**
     * NeoForge's version has no shortcut constructor; this one fills in a partial tick of 1, a new
     * matrix stack and buffers, and full-bright light.
     */
    protected RenderPlayerEvent(AbstractClientPlayer player, PlayerRenderer renderer) {
        this(player, renderer, 1.0F, new com.mojang.blaze3d.vertex.PoseStack(),
                new net.minecraft.client.renderer.MultiBufferSource.BufferSource(), net.minecraft.client.renderer.LightTexture.FULL_BRIGHT);
    }

    protected RenderPlayerEvent(AbstractClientPlayer player, PlayerRenderer renderer, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
        this.player = player;
        this.renderer = renderer;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
    }

    public float getPartialTick() { return partialTick; }

    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return poseStack; }

    public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return packedLight; }

    public AbstractClientPlayer getEntity() { return player; }

    public PlayerRenderer getRenderer() { return renderer; }

    public static class Pre extends RenderPlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
        /**
         * This stub's shortcut constructor uses the same defaults as the two-argument base
         * constructor.
         */
        public Pre(AbstractClientPlayer player, PlayerRenderer renderer) { super(player, renderer); }

        public Pre(AbstractClientPlayer player, PlayerRenderer renderer, float partialTick,
                com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
            super(player, renderer, partialTick, poseStack, buffers, packedLight);
        }
    }

    public static class Post extends RenderPlayerEvent {
        /**
         * Same defaults as Pre's shortcut constructor.
         */
        public Post(AbstractClientPlayer player, PlayerRenderer renderer) { super(player, renderer); }

        public Post(AbstractClientPlayer player, PlayerRenderer renderer, float partialTick,
                com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
            super(player, renderer, partialTick, poseStack, buffers, packedLight);
        }
    }
}
