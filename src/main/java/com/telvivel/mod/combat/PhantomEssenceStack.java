/*
 * When the default components are being set, looks up another namespace's item by id and, if it is
 * registered, sets its max stack size to 99; if the item is absent, nothing changes.
 */
package com.telvivel.mod.combat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

public final class PhantomEssenceStack {

    private static final ResourceLocation ESSENCE =
            ResourceLocation.fromNamespaceAndPath(
                    "souls_custom_everythin", "phanom_essense");

    private PhantomEssenceStack() {}

    /** Raises the essence item's max stack size to 99, if the item is registered. */
    public static void onModifyComponents(ModifyDefaultComponentsEvent event) {
        // getOptional makes a missing item a no-op instead of a failure.
        BuiltInRegistries.ITEM.getOptional(ESSENCE).ifPresent(item ->
                event.modify(item, b -> b.set(DataComponents.MAX_STACK_SIZE, 99)));
    }
}
