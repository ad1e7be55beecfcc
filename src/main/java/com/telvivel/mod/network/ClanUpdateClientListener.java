/*
 * Registers, on the client only, a handler for a server-to-client clan payload and applies each
 * update to client-side clan state. register binds the payload's TYPE and STREAM_CODEC to handle
 * when the registration event fires. handle then defers the state change to the client main
 * thread.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.client.ClientClanData;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side sink for {@link S2C_ClanUpdatePacket}. Populates
 * {@link com.telvivel.mod.client.ClientClanData}.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ClanUpdateClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // playToClient below declares the payload as server-to-client only. Incoming packets with
        // that TYPE id are decoded with STREAM_CODEC and passed to handle.
        PayloadRegistrar registrar = event.registrar("prime");
        registrar.playToClient(
                S2C_ClanUpdatePacket.TYPE,
                S2C_ClanUpdatePacket.STREAM_CODEC,
                ClanUpdateClientListener::handle);
    }

    /**
     * enqueueWork runs the update on the client main thread instead of the network thread that
     * delivered the packet. It passes the player id, clan name and clan color to
     * ClientClanData.setClan in one call.
     */
    public static void handle(S2C_ClanUpdatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() ->
                ClientClanData.setClan(msg.playerId(), msg.clanName(), msg.clanColor()));
    }
}
