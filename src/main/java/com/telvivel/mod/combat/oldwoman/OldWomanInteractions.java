/*
 * Cancels client-side right-clicks on townsfolk whose variant is "old_woman" and marks them as
 * successfully handled, so neither later listeners nor the default entity interaction act on them.
 */
package com.telvivel.mod.combat.oldwoman;

import com.telvivel.mod.combat.story.TownsfolkClientEntity;

import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class OldWomanInteractions {
    private static final String VARIANT = "old_woman";

    private OldWomanInteractions() {
    }

    // Swallows the client-side right-click on the old woman so nothing else handles it.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Server-side events pass through untouched; only the client copy is swallowed.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        if (event.getTarget() instanceof TownsfolkClientEntity folk && VARIANT.equals(folk.getVariant())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
