/*
 * Registers the client handler for S2C_RankUpdatePacket and stores each received rank in
 * ClientRankData on the main thread.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.client.ClientRankData;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class RankUpdateClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Unlike the fracture channel, this registration is not marked optional, so both sides
        // need the payload for the connection to negotiate.
        PayloadRegistrar r = event.registrar("prime");
        r.playToClient(S2C_RankUpdatePacket.TYPE,
                S2C_RankUpdatePacket.STREAM_CODEC,
                RankUpdateClientListener::handle);
    }

    public static void handle(S2C_RankUpdatePacket msg, IPayloadContext ctx) {
        // Deferred with enqueueWork so ClientRankData is written on the main thread, keyed by
        // player id with rank id and tier.
        ctx.enqueueWork(() -> ClientRankData.setRank(msg.playerId(), msg.rankId(), msg.tier()));
    }
}
