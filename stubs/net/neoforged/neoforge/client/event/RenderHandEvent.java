// Stand-in for NeoForge's hand render event (game bus): cancelling it skips drawing that hand.
package net.neoforged.neoforge.client.event;

/**
 * NeoForge's version also carries the item stack, the swing and equip progress and the
 * interpolated pitch.
 */
public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {

    private final net.minecraft.world.InteractionHand hand;
    private final com.mojang.blaze3d.vertex.PoseStack poseStack;
    private final net.minecraft.client.renderer.MultiBufferSource buffers;
    private final int packedLight;
    private final float partialTick;

    /**
     * NeoForge's version has no constructor without arguments; this one fills in the main hand, a
     * new matrix stack and buffers, full-bright light and a partial tick of 1.
     */
    public RenderHandEvent() {
        this(net.minecraft.world.InteractionHand.MAIN_HAND, new com.mojang.blaze3d.vertex.PoseStack(),
                new net.minecraft.client.renderer.MultiBufferSource.BufferSource(), net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, 1.0F);
    }

    public RenderHandEvent(net.minecraft.world.InteractionHand hand, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, float partialTick) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
    }

    public net.minecraft.world.InteractionHand getHand() { return hand; }

    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return poseStack; }

    public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return packedLight; }

    public float getPartialTick() { return partialTick; }
}
