// Stand-in for PrimeAPI's block and item registrations: the photo strip item, and the item register
// that PrimeAPI hands the mod bus, which registers the Little Monarch relic.
package com.primeapi.mod.block;

import com.primeapi.mod.casino.photo.PhotoStripItem;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PrimeApiBlocks {
    private static final PhotoStripItem STRIP = new PhotoStripItem(new Item.Properties());
    public static final Supplier<PhotoStripItem> PHOTO_STRIP = () -> STRIP;
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "primeapi");

    static {
        ITEMS.register("little_monarch", () -> new Item(new Item.Properties()));
    }

    private PrimeApiBlocks() {}
}
