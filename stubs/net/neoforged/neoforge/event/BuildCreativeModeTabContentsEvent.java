// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (mod bus): a creative tab's contents as
// the game builds them; what listeners remove is gone from the tab (matched by item and components).
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.Collections;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab) {
        this.tab = tab;
    }

    public Collection<ItemStack> getParentEntries() { return Collections.unmodifiableCollection(tab.getDisplayItems()); }

    public Collection<ItemStack> getSearchEntries() { return Collections.unmodifiableCollection(tab.getSearchTabDisplayItems()); }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            tab.getDisplayItems().removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            tab.getSearchTabDisplayItems().removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        }
    }
}
