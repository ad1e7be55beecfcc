// Stand-in for Minecraft's block state parser: reads "namespace:block" with optional
// "[property=value,...]". The stand-in blocks have no properties, so any named property is refused.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState blockState) {}

    /**
     * Fails with IllegalArgumentException, where Minecraft throws CommandSyntaxException; allowNbt
     * is ignored.
     */
    public static BlockResult parseForBlock(HolderLookup.RegistryLookup<Block> blocks, String input, boolean allowNbt) {
        int open = input.indexOf('[');
        String id = open < 0 ? input : input.substring(0, open);
        Block block = blocks.get(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + id + "'"));
        if (open >= 0) {
            if (!input.endsWith("]")) throw new IllegalArgumentException("Expected ']' in " + input);
            String props = input.substring(open + 1, input.length() - 1).trim();
            if (!props.isEmpty()) {
                String name = props.split("[=,]", 2)[0].trim();
                throw new IllegalArgumentException("Block " + id + " does not have property '" + name + "'");
            }
        }
        return new BlockResult(block.defaultBlockState());
    }
}
