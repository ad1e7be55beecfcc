// Stand-in for Minecraft's BakedModel.
package net.minecraft.client.resources.model;

public interface BakedModel {
    /** The quads facing a side (null: the quads on no side). */
    java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.Direction side, net.minecraft.util.RandomSource rand);

    /** NeoForge's form, with the model data and render type; the same quads unless a model says otherwise. */
    default java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.Direction side, net.minecraft.util.RandomSource rand,
            net.neoforged.neoforge.client.model.data.ModelData data, net.minecraft.client.renderer.RenderType renderType) {
        return getQuads(state, side, rand);
    }


    /** The render layers the model draws in: the solid one unless a model says otherwise. */
    default java.util.List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.util.RandomSource rand, net.neoforged.neoforge.client.model.data.ModelData data) {
        return java.util.List.of(net.minecraft.client.renderer.RenderType.solid());
    }

    /** The sprite particles and flat icons take: a blank placeholder unless a model says otherwise. */
    default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon() { return new net.minecraft.client.renderer.texture.TextureAtlasSprite(); }

    /** The model to draw for a display context, after pushing its transform; this model itself unless it says otherwise. */
    default BakedModel applyTransform(net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack pose, boolean leftHand) { return this; }
}
