/*
 * Checks that OwnBufferArmor.is returns true only for the item whose client extensions return a
 * custom renderer. A plain item, an item with extensions that override nothing, and the empty
 * stack are refused.
 */
package com.telvivel.mod.combat.fx;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import org.junit.jupiter.api.Test;

class OwnBufferArmorTest {
    @Test
    void onlyArmourWithItsOwnRendererDrawsItself() {
        Item plain = new Item(new Item.Properties());
        Item extendedOnly = new Item(new Item.Properties());
        Item ownRenderer = new Item(new Item.Properties());
        // The renderer is built with null arguments. The test only needs it as the value returned
        // by getCustomRenderer.
        BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(null, null);
        RegisterClientExtensionsEvent event = new RegisterClientExtensionsEvent();
        // This anonymous extension overrides nothing, so the item is registered but keeps the
        // default custom renderer.
        event.registerItem(new IClientItemExtensions() {}, extendedOnly);
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() { return renderer; }
        }, ownRenderer);

        assertFalse(OwnBufferArmor.is(new ItemStack(plain)));
        assertFalse(OwnBufferArmor.is(new ItemStack(extendedOnly)));
        assertTrue(OwnBufferArmor.is(new ItemStack(ownRenderer)));
        assertFalse(OwnBufferArmor.is(ItemStack.EMPTY), "no armour worn");
    }
}
