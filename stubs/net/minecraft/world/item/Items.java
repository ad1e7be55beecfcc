// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air");
    public static final Item BARRIER = register("barrier");
    public static final Item PLAYER_HEAD = register("player_head");

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties()));
    }

    /** Loads this class, so that its items are in the registry. */
    public static void bootstrap() {}

    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
}
