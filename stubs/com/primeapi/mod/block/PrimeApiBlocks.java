// Stand-in for PrimeAPI's block and item registrations: the photo strip item.
package com.primeapi.mod.block;

import com.primeapi.mod.casino.photo.PhotoStripItem;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public final class PrimeApiBlocks {
    private static final PhotoStripItem STRIP = new PhotoStripItem(new Item.Properties());
    public static final Supplier<PhotoStripItem> PHOTO_STRIP = () -> STRIP;

    private PrimeApiBlocks() {}
}
