package com.telvivel.mod.client;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class FlippedModel extends BakedModelWrapper<BakedModel> {

    private final IQuadTransformer transformer;

    private FlippedModel(BakedModel original, IQuadTransformer transformer) {
        super(original);
        this.transformer = transformer;
    }

    public static FlippedModel of(BakedModel original, Direction into, BlockState state) {
        Direction facing = horizontalFacing(state);
        // Only UP flips use a model-derived pivot. Every other flip rotates about the block centre
        // height.
        float pivotY = (into == Direction.UP) ? verticalPivot(original, state) : 0.5F;
        return new FlippedModel(original, QuadTransformers.applying(transform(into, facing, pivotY)));
    }

    /**
     * The block's horizontal facing, read from its blockstate, or null if it has none.
     */
    public static Direction horizontalFacing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        // Otherwise use the first Direction-valued property holding a horizontal direction.
        for (Property<?> prop : state.getProperties()) {
            if (prop.getValueClass() == Direction.class
                    && state.getValue(prop) instanceof Direction dir
                    && dir.getAxis().isHorizontal()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * The rotation for a block model flipped towards {@code into}. An UP flip is a 180° roll around
     * the horizontal axis along {@code facing} (EAST when there is none), yawed a further 180° when
     * that axis is X. NORTH/SOUTH/EAST/WEST turn 90° about a horizontal axis; anything else is identity.
     */
    public static Quaternionf rotationFor(Direction into, Direction facing) {
        if (into == Direction.UP) {
            Direction f = facing != null ? facing : Direction.EAST;
            // This rotates half a turn about a horizontal axis through facing: for EAST the axis
            // is (1,0,0), and for NORTH it is (0,0,-1).
            Quaternionf flip = new Quaternionf().rotationAxis((float) Math.PI, f.getStepX(), 0, f.getStepZ());
            // An extra half turn about Y is added when facing lies on the X axis, so the final
            // orientation differs between X-facing and Z-facing blocks.
            return f.getAxis() == Direction.Axis.X ? new Quaternionf().rotationY((float) Math.PI).mul(flip) : flip;
        }
        return switch (into) {
            case NORTH -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case SOUTH -> new Quaternionf().rotationX((float) (-Math.PI / 2));
            case EAST -> new Quaternionf().rotationZ((float) (Math.PI / 2));
            case WEST -> new Quaternionf().rotationZ((float) (-Math.PI / 2));
            default -> new Quaternionf();
        };
    }

    /**
     * The height a flipped model spins about: the vertical midpoint of the model's quads when they
     * reach above the block, otherwise the block centre.
     */
    private static float verticalPivot(BakedModel model, BlockState state) {
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // A fixed seed keeps the measurement the same between calls for models that pick quads at
        // random.
        RandomSource rand = RandomSource.create(42);
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(state, null, rand));
        for (Direction d : Direction.values()) quads.addAll(model.getQuads(state, d, rand));
        for (BakedQuad q : quads) {
            int[] v = q.getVertices();
            // Each quad has four vertices, so the stride is the number of ints per vertex. Y is
            // stored as float bits at offset 1 within each vertex.
            int stride = v.length / 4;
            for (int i = 0; i < 4; i++) {
                float y = Float.intBitsToFloat(v[i * stride + 1]);
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        // Models that stay within one block, or that have no quads (where minY is still greater
        // than maxY), spin about y = 0.5.
        if (maxY <= 1.0001F || minY > maxY) return 0.5F;
        // For example, a model spanning y 0 to 2 gives a pivot of 1.0, so the tall shape turns in
        // place around its own middle.
        return (minY + maxY) * 0.5F;
    }

    private static Transformation transform(Direction into, Direction facing, float pivotY) {
        // The matrix translates to the pivot, rotates, and then translates back, so the rotation
        // happens about (0.5, pivotY, 0.5) rather than the origin.
        Matrix4f m = new Matrix4f()
                .translate(0.5F, pivotY, 0.5F)
                .rotate(rotationFor(into, facing))
                .translate(-0.5F, -pivotY, -0.5F);
        return new Transformation(m);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        // All faces are returned unculled with the general quads, since the rotation no longer
        // matches the original cull directions.
        if (side != null) return List.of();
        List<BakedQuad> all = new ArrayList<>(originalModel.getQuads(state, null, rand));
        for (Direction d : Direction.values()) all.addAll(originalModel.getQuads(state, d, rand));
        return transformer.process(all);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        // This mirrors the overload above: culled sides return nothing, and every face comes back
        // with the general quads.
        if (side != null) return List.of();
        List<BakedQuad> all = new ArrayList<>(originalModel.getQuads(state, null, rand, data, renderType));
        for (Direction d : Direction.values()) all.addAll(originalModel.getQuads(state, d, rand, data, renderType));
        return transformer.process(all);
    }
}
