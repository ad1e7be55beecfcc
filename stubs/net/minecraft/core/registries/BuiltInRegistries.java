// Stand-in for Minecraft's built-in registries; Items fills the item registry as it loads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);

    static {
        net.minecraft.world.item.Items.bootstrap();
    }
}
