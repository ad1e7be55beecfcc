package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.ChampionCrowns;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the {@link S2C_ArenaChampsPacket} handler on the client and feeds the
 * incoming champion list into {@link ChampionCrowns}. Clears the cache on logout so
 * crowns from a previous world don't linger.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ArenaChampsClientListener {

    /**
     * Static-only holder; never instantiated.
     */
    private ArenaChampsClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar("prime");
        // optional() keeps login working when the server does not send champion data.
        r.optional().playToClient(
                S2C_ArenaChampsPacket.TYPE,
                S2C_ArenaChampsPacket.STREAM_CODEC,
                ArenaChampsClientListener::handle);
    }

    public static void handle(S2C_ArenaChampsPacket msg, IPayloadContext ctx) {
        // The whole champion list is handed over per packet and applied on the client thread.
        ctx.enqueueWork(() -> ChampionCrowns.set(msg.champs()));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ChampionCrowns.clear();
    }
}
