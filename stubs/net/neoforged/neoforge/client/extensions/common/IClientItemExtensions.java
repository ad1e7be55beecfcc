// Stand-in for NeoForge's client item extensions: here, an item's custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /**
     * Null by default here, where NeoForge returns the game's shared block entity item renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The extensions of an item without any: nothing custom. */
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions registered for the stack's item, or DEFAULT. */
    static IClientItemExtensions of(net.minecraft.world.item.ItemStack stack) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(stack.getItem(), DEFAULT);
    }
}
