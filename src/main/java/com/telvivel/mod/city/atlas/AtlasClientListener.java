/*
 * Registers the atlas payloads on the client. Each server-to-client packet is handed to
 * AtlasClient through enqueueWork, so setup, view and tile run on the game thread rather than the
 * network thread.
 */
package com.telvivel.mod.city.atlas;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AtlasClientListener {

    private AtlasClientListener() {}

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // optional lets the connection go ahead when the other side has not registered this
        // channel.
        final PayloadRegistrar registrar = event.registrar("prime").optional();

        registrar.playToClient(
                S2C_AtlasSetupPacket.TYPE,
                S2C_AtlasSetupPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> AtlasClient.setup(msg))
        );

        registrar.playToClient(
                S2C_AtlasViewPacket.TYPE,
                S2C_AtlasViewPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> AtlasClient.view(msg))
        );

        registrar.playToClient(
                S2C_AtlasTilePacket.TYPE,
                S2C_AtlasTilePacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> AtlasClient.tile(msg))
        );

        // Asks and moves only travel to the server, so on this side their handlers do nothing;
        // registering them still lets the client send them.
        registrar.playToServer(
                C2S_AtlasAskPacket.TYPE,
                C2S_AtlasAskPacket.STREAM_CODEC,
                (msg, ctx) -> {}
        );

        registrar.playToServer(
                C2S_AtlasMovePacket.TYPE,
                C2S_AtlasMovePacket.STREAM_CODEC,
                (msg, ctx) -> {}
        );
    }
}
