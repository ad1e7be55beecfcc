/*
 * Client-side listener that registers the storm sync payload and, for each packet, either passes
 * the storm's full state to StormFx or removes it, with each packet naming its storm by stormId.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.StormFx;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class StormClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");
        // Registered as optional, so a server that never sends storm syncs does not block the
        // connection.
        registrar.optional().playToClient(
                S2C_StormSyncPacket.TYPE,
                S2C_StormSyncPacket.STREAM_CODEC,
                StormClientListener::handle
        );
    }

    /** An active storm is synced into StormFx, which draws it; an inactive one is removed. */
    public static void handle(S2C_StormSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // An inactive packet only removes by id; its center, size, drift and intensity fields
            // are ignored.
            if (!msg.active()) StormFx.remove(msg.stormId());
            else StormFx.sync(msg.stormId(), msg.typeId(), msg.centerX(), msg.centerY(), msg.centerZ(),
                    msg.radius(), msg.height(), msg.driftX(), msg.driftZ(), msg.intensity());
        });
    }
}
