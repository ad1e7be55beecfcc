// Stand-in for Minecraft's CreativeModeTab: the stacks a tab shows, in the tab itself and in the creative search.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;

public class CreativeModeTab {
    private final String name;
    private final Collection<ItemStack> displayItems = new ArrayList<>();
    private final Collection<ItemStack> searchTabDisplayItems = new ArrayList<>();

    public CreativeModeTab(String name) {
        this.name = name;
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    public Collection<ItemStack> getSearchTabDisplayItems() { return searchTabDisplayItems; }

    @Override
    public String toString() { return name; }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
}
