/*
 * Registers two optional client-bound payloads that set per-entity state on the client. One
 * payload marks an entity's anomaly aura as active or inactive, and the other sets whether that
 * entity's poke aura pieces are hidden. Both updates run on the main client thread. Both stores
 * are emptied on logout so that entity ids from one session are never applied in another.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.AnomalyAuraClient;
import com.telvivel.mod.combat.fx.PokeAuraPieces;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AnomalyAuraClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");

        registrar.optional().playToClient(
                S2C_AnomalyAuraPacket.TYPE,
                S2C_AnomalyAuraPacket.STREAM_CODEC,
                AnomalyAuraClientListener::handle);

        // Per-entity hidden flag for the poke aura pieces.
        registrar.optional().playToClient(
                S2C_PokeAuraPacket.TYPE,
                S2C_PokeAuraPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() ->
                                PokeAuraPieces.set(msg.entityId(), msg.hidden())));
    }

    public static void handle(S2C_AnomalyAuraPacket msg, IPayloadContext ctx) {
        // Queued so that the aura store is written on the main client thread, not wherever the
        // packet was received.
        ctx.enqueueWork(() -> AnomalyAuraClient.set(msg.entityId(), msg.active()));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AnomalyAuraClient.clear();
        PokeAuraPieces.clear();
    }
}
