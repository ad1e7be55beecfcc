package com.telvivel.mod.network;

import com.telvivel.mod.client.ClientAuraVisualData;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Routes {@link S2C_AuraVisualPacket} into {@link ClientAuraVisualData}'s
 * cache of each player's equipped aura.
 *
 * <p>Also registers {@link C2S_PovPacket} and {@link C2S_ElectricDynamoPacket}
 * with no-op handlers.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraVisualClientListener {

    /**
     * The "prime" registrar handles both directions; the server-bound payloads are declared here
     * so their codecs are known on the client.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("prime");

        r.playToClient(
                S2C_AuraVisualPacket.TYPE,
                S2C_AuraVisualPacket.STREAM_CODEC,
                AuraVisualClientListener::handle);

        // Server-bound payloads; nothing is done with them here.
        r.playToServer(
                C2S_PovPacket.TYPE,
                C2S_PovPacket.STREAM_CODEC,
                (msg, ctx) -> {});

        // Empty handler: this side only sends this payload.
        r.playToServer(
                C2S_ElectricDynamoPacket.TYPE,
                C2S_ElectricDynamoPacket.STREAM_CODEC,
                (msg, ctx) -> {});
    }

    public static void handle(S2C_AuraVisualPacket msg, IPayloadContext ctx) {
        // The cache is keyed by player id; the latest packet wins for that player.
        ctx.enqueueWork(() -> ClientAuraVisualData.set(msg.playerId(), msg.auraId()));
    }
}
