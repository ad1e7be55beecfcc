/*
 * Registers, on the client only, the renderer used to draw station block entities; the handler
 * runs when the renderer registration event fires.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.block.CasinoBlocks;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the client's block-entity renderers. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {}

    /** Registers the station block entity's renderer. */
    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast lets StationRenderer::new be accepted without matching
        // generic type arguments.
        event.registerBlockEntityRenderer((BlockEntityType) CasinoBlocks.STATION.get(), StationRenderer::new);
    }
}
