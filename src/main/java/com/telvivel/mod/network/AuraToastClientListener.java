/*
 * Shows a toast for each S2C_AuraToastPacket. The handler queues work on the main client thread.
 * That work wraps the title and subtitle strings as literal text components and adds an AuraToast,
 * tinted with the packet's color, to the game's toast manager.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.client.AuraToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Reads {@link S2C_AuraToastPacket} and pushes an {@link AuraToast} into the
 * client's toast manager.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraToastClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("prime");
        r.playToClient(
                S2C_AuraToastPacket.TYPE,
                S2C_AuraToastPacket.STREAM_CODEC,
                AuraToastClientListener::handle);
    }

    public static void handle(S2C_AuraToastPacket msg, IPayloadContext ctx) {
        // Component.literal displays the strings exactly as sent; they are never looked up as
        // translation keys.
        ctx.enqueueWork(() -> Minecraft.getInstance().getToasts()
                .addToast(new AuraToast(
                        Component.literal(msg.title()),
                        Component.literal(msg.subtitle()),
                        msg.color())));
    }
}
