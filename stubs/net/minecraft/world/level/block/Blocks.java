// Stand-in for Minecraft's Blocks: the blocks the mod names, registered in the block registry.
package net.minecraft.world.level.block;

public class Blocks {
    /**
     * AIR here is a plain Block, not Minecraft's AirBlock.
     */
    public static final Block AIR = register("air", new Block());
    public static final Block TORCH = register("torch", new TorchBlock().lightLevel(14));

    public static void bootstrap() {}

    private static Block register(String id, Block block) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(id), block);
    }

    public static final Block DIRT = register("dirt", new Block());

    public static final Block STONE = register("stone", new Block());

    public static final Block PACKED_ICE = register("packed_ice", new Block());

    public static final Block GRASS_BLOCK = register("grass_block", new Block());
}
