/*
 * Registers, on the client only, a handler for a server-to-client payload carrying a position and
 * a direction, and forwards both to ClientClimbFlips. Registration binds TYPE, STREAM_CODEC and
 * handle together. Each received packet is applied later on the client main thread.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.client.ClientClimbFlips;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side sink for {@link S2C_ClimbFlipPacket}. Populates
 * {@link com.telvivel.mod.client.ClientClimbFlips}.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ClimbFlipClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");
        // The payload is registered as play-phase and server-to-client only, so packets with this
        // TYPE id are decoded by STREAM_CODEC and delivered to handle.
        registrar.playToClient(
                S2C_ClimbFlipPacket.TYPE,
                S2C_ClimbFlipPacket.STREAM_CODEC,
                ClimbFlipClientListener::handle);
    }

    /**
     * The apply call is queued with enqueueWork so that ClientClimbFlips is changed on the main
     * client thread rather than the network thread.
     */
    public static void handle(S2C_ClimbFlipPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientClimbFlips.apply(msg.pos(), msg.dir()));
    }
}
