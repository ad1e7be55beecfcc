/*
 * Registers the handler for S2C_HollowEyesPacket and, on the client's main thread, turns each eye
 * in the packet into a HollowEyes.Gaze before giving the level and the list to HollowEyes.show.
 * Logging out calls HollowEyes.clear, so eyes shown before the player left are cleared.
 */
package com.telvivel.mod.city.eyes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Lights the hollow's eyes for this client.
 *
 * <p>Hands the eyes from the packet to {@link HollowEyes}, and clears them on leaving.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class HollowEyesClientListener {
    private HollowEyesClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("prime").optional().playToClient(
                S2C_HollowEyesPacket.TYPE,
                S2C_HollowEyesPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> HollowEyes.show(msg.level(), msg.eyes().stream()
                        .map(eye -> new HollowEyes.Gaze(eye.at(), eye.facing(), eye.apart(), eye.wide(), eye.tall(), eye.nose(), eye.hall()))
                        .toList())));
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        HollowEyes.clear();
    }
}
