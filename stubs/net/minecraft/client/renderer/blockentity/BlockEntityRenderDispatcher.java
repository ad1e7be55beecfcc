// Stand-in for Minecraft's block entity render dispatcher.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {

    /** A block entity drawn, with the pose it was drawn at. */
    public record Drawn(net.minecraft.world.level.block.entity.BlockEntity blockEntity, org.joml.Matrix4f pose) {}

    /** What was drawn, in order (the stand-in draws nothing). */
    public final java.util.List<Drawn> drawn = new java.util.ArrayList<>();

    public <E extends net.minecraft.world.level.block.entity.BlockEntity> void render(E blockEntity, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers) {
        // Records every call; Minecraft's draws through the type's renderer.
        drawn.add(new Drawn(blockEntity, new org.joml.Matrix4f(pose.last().pose())));
    }
}
