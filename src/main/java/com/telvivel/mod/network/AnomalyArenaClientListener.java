/*
 * Connects two optional server-to-client payloads to client-side anomaly effects. Each arriving
 * packet is queued onto the main client thread. An arena packet sets the sky from its type id, and
 * a portal packet passes every one of its fields to the portal effect. On logout both the sky and
 * the portal state are cleared, so the next world starts with neither.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.AnomalyPortalFx;
import com.telvivel.mod.combat.fx.AnomalySky;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AnomalyArenaClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string given here is the registrar's version, and every payload registered through
        // this registrar carries it.
        PayloadRegistrar registrar = event.registrar("prime");

        // optional() lets the connection go ahead even when the other side has not registered this
        // payload.
        registrar.optional().playToClient(
                S2C_AnomalyArenaPacket.TYPE,
                S2C_AnomalyArenaPacket.STREAM_CODEC,
                AnomalyArenaClientListener::handle);

        registrar.optional().playToClient(
                S2C_AnomalyPortalPacket.TYPE,
                S2C_AnomalyPortalPacket.STREAM_CODEC,
                AnomalyArenaClientListener::handlePortal);
    }

    public static void handle(S2C_AnomalyArenaPacket msg, IPayloadContext ctx) {
        // enqueueWork defers the sky update to the main client thread instead of applying it where
        // the packet was handled.
        ctx.enqueueWork(() -> AnomalySky.sync(msg.typeId()));
    }

    public static void handlePortal(S2C_AnomalyPortalPacket msg, IPayloadContext ctx) {
        // Each field is forwarded unchanged, but the arguments are positional, so their order here
        // must match the parameter list of accept exactly.
        ctx.enqueueWork(() -> AnomalyPortalFx.accept(
                msg.portalId(), msg.typeId(),
                msg.x(), msg.y(), msg.z(),
                msg.closing(), msg.age(),
                msg.view(), msg.sky()));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clear the anomaly sky and all portals.
        AnomalySky.clearAll();
        AnomalyPortalFx.clearAll();
    }
}
