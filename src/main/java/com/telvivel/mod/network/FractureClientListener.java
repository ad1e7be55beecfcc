/*
 * Registers a client handler for S2C_FractureSyncPacket and, when one arrives, passes it to
 * FractureFx.accept through the main-thread work queue; it subscribes on the client dist only.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.combat.fx.FractureFx;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class FractureClientListener {

    private FractureClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is given the version string "prime"; optional() lets a connection go ahead
        // even when the other side lacks this payload.
        event.registrar("prime").optional()
                .playToClient(S2C_FractureSyncPacket.TYPE,
                        S2C_FractureSyncPacket.STREAM_CODEC,
                        FractureClientListener::handle);
    }

    public static void handle(S2C_FractureSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> FractureFx.accept(msg));
    }
}
