/*
 * Hides every stack whose stored enchantments include at least one from the NAMESPACE namespace,
 * in both the creative tabs and the creative search. onBuildTabs first collects matching parent
 * entries, then adds matching search entries not already collected, and finally removes each
 * collected stack with PARENT_AND_SEARCH_TABS.
 */
package com.telvivel.mod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Takes enchanted books whose stored enchantments come from the removed
 * namespace out of the creative tabs and the creative search.
 */
public final class RemovedEnchantmentBooks {

    private static final String NAMESPACE = "cierpixels";

    private RemovedEnchantmentBooks() {}

    public static void onBuildTabs(BuildCreativeModeTabContentsEvent event) {
        List<ItemStack> removed = new ArrayList<>();
        for (ItemStack stack : event.getParentEntries()) {
            if (isRemoved(stack)) removed.add(stack);
        }
        for (ItemStack stack : event.getSearchEntries()) {
            if (isRemoved(stack)
                    && removed.stream().noneMatch(r -> ItemStack.isSameItemSameComponents(r, stack))) {
                removed.add(stack);
            }
        }
        for (ItemStack stack : removed) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static boolean isRemoved(ItemStack stack) {
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        // A stack with no stored enchantments component, or an empty one, stays visible.
        if (stored == null || stored.isEmpty()) return false;
        for (Holder<Enchantment> holder : stored.keySet()) {
            // A holder without a resource key counts as no match.
            if (holder.unwrapKey().map(key -> NAMESPACE.equals(key.location().getNamespace())).orElse(false)) {
                return true;
            }
        }
        return false;
    }
}
