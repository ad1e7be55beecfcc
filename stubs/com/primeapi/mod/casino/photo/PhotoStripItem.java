// Stand-in for PrimeAPI's photo strip item: a strip carries the id of the photo printed on it.
package com.primeapi.mod.casino.photo;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PhotoStripItem extends Item {
    private static final Map<ItemStack, String> PRINTED = new WeakHashMap<>();

    public PhotoStripItem(Properties properties) {
        super(properties);
    }

    /** A strip with the photo printed on it, as the booth hands it out. */
    public ItemStack print(String photo) {
        ItemStack stack = new ItemStack(this);
        PRINTED.put(stack, photo);
        return stack;
    }

    /** The id of the photo on a strip, or "" for a blank strip or another item. */
    public static String photo(ItemStack stack) {
        return PRINTED.getOrDefault(stack, "");
    }
}
