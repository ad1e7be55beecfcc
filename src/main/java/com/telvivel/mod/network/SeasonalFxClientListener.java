package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.SeasonalRiftFx;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side glue for the seasonal-rift FX.
 * Wires the {@link S2C_SeasonalFxPacket} handler to {@link SeasonalRiftFx}.
 *
 * Payload is optional so the client works with servers that don't send it.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class SeasonalFxClientListener {

    /**
     * Registering as optional lets the client connect to servers that never register this payload
     * without being disconnected.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");
        registrar.optional().playToClient(
                S2C_SeasonalFxPacket.TYPE,
                S2C_SeasonalFxPacket.STREAM_CODEC,
                SeasonalFxClientListener::handle);
    }

    /**
     * Runs on the network thread; the FX update is queued to the main client thread because
     * SeasonalRiftFx is driven from there.
     */
    public static void handle(S2C_SeasonalFxPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SeasonalRiftFx.accept(msg));
    }

    /** Wipe rift state when leaving a world so a rejoin starts clean. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps rifts from one world or server from appearing after the next
        // join.
        SeasonalRiftFx.clearAll();
    }
}
