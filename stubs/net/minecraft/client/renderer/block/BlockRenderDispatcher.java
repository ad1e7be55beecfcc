// Stand-in for Minecraft's block renderer: a block's model is its baked quads (none are baked here:
// a plain full block's model is the six faces of the unit cube with a blank sprite, as a placeholder,
// and other blocks' have none), and batched drawing hands each quad's vertices to the consumer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private static final BakedModel NO_QUADS = (state, side, rand) -> List.of();
    private static final BakedModel CUBE = (state, side, rand) -> side == null ? List.of() : List.of(face(side));

    public BakedModel getBlockModel(BlockState state) {
        return !state.isAir() && state.getBlock().getClass() == Block.class ? CUBE : NO_QUADS;
    }

    /** The unit cube's face on a side: its corners counter-clockwise seen from outside, positions only. */
    private static BakedQuad face(Direction side) {
        int axis = side.getAxis().ordinal();
        boolean positive = side.getStepX() + side.getStepY() + side.getStepZ() > 0;
        int[] vertices = new int[12];
        for (int i = 0; i < 4; i++) {
            float[] at = new float[3];
            at[axis] = positive ? 1 : 0;
            at[(axis + 1) % 3] = i == 1 || i == 2 ? 1 : 0;
            at[(axis + 2) % 3] = (i >= 2) == positive ? 1 : 0;
            for (int k = 0; k < 3; k++) vertices[i * 3 + k] = Float.floatToRawIntBits(at[k]);
        }
        return new BakedQuad(vertices, -1, side, new TextureAtlasSprite(), true);
    }

    /** Draws the model's quads of one layer, unculled and at full light, through the pose. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer,
            boolean checkSides, RandomSource random, ModelData data, RenderType renderType) {
        // checkSides, level and pos are ignored, and only positions are passed on; Minecraft's
        // culls hidden faces and writes colour, texture and light too.
        BakedModel model = getBlockModel(state);
        for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
                int[] v = quad.getVertices();
                int stride = v.length / 4;
                for (int i = 0; i < 4; i++) {
                    consumer.addVertex(pose.last(), Float.intBitsToFloat(v[i * stride]), Float.intBitsToFloat(v[i * stride + 1]),
                            Float.intBitsToFloat(v[i * stride + 2]));
                }
            }
        }
    }

    /** The stand-in level holds no fluids, so nothing is drawn. */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state, FluidState fluid) {}
}
