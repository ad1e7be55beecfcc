// Stand-in for Minecraft's BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

/**
 * Only two of Minecraft's properties.
 */
public class BlockStateProperties {

    public static final DirectionProperty HORIZONTAL_FACING = new DirectionProperty("facing");

    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", DoubleBlockHalf.class);
}
