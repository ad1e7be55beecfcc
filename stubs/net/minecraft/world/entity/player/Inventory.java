// Stand-in for Minecraft's player inventory: the stacks it holds.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.is(item)) n += s.getCount();
        return n;
    }
}
