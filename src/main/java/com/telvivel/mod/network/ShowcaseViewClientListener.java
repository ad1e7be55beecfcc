/*
 * Client-only registration and handler for the showcase view payload: when it arrives, the handler
 * opens a new showcase screen built from the packet on the client thread.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.combat.ui.ShowcaseViewScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side glue for the showcase view — receives the packet and opens
 * {@link com.telvivel.mod.combat.ui.ShowcaseViewScreen}.
 * Optional payload so mismatched versions don't kick.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ShowcaseViewClientListener {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ShowcaseViewClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");
        // optional() lets the connection go ahead when the other side lacks this payload.
        registrar.optional().playToClient(
                S2C_ShowcaseViewPacket.TYPE, S2C_ShowcaseViewPacket.STREAM_CODEC,
                ShowcaseViewClientListener::handle);
    }

    public static void handle(S2C_ShowcaseViewPacket msg, IPayloadContext ctx) {
        // enqueueWork runs the screen creation on the main client thread; setScreen replaces
        // whatever screen is open.
        ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new ShowcaseViewScreen(msg)));
    }
}
