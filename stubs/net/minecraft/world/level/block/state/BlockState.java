// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState() {
        this(null);
    }

    /** The state of a block; null stands for air. */
    public BlockState(Block block) {
        this(block, Map.of());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == null || block == net.minecraft.world.level.block.Blocks.AIR; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return value;
    }

    /**
     * Accepts any property and value; Minecraft throws when the block has no such property or the
     * value is not allowed.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, Map.copyOf(next));
    }

    /** Air has no collision shape; every other block here fills its cell. */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    /** The property's value, or empty when this state has no such property. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) {
        return java.util.Optional.ofNullable((T) values.get(property));
    }

    /** The properties this state holds values for. */
    public java.util.Collection<Property<?>> getProperties() { return values.keySet(); }

    /** No block here holds a fluid. */
    public net.minecraft.world.level.material.FluidState getFluidState() { return net.minecraft.world.level.material.FluidState.EMPTY; }

    public int getLightEmission(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return isAir() ? 0 : block.getLightEmission(); }

    /** Air draws nothing; every other block draws its model. */
    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** The random offset of plants within their cell: none here. */
    public net.minecraft.world.phys.Vec3 getOffset(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }

    /** The seed of a block's model variants at a position. */
    public long getSeed(BlockPos pos) { return pos.asLong(); }

    public boolean is(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag) { return !isAir() && block.tags.contains(tag); }

    public boolean is(net.minecraft.world.level.block.Block other) { return block == other; }

    /** The outline shape: here the same as the collision shape. */
    public VoxelShape getShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }
}
