/*
 * Registers the clan payloads for the client. Each server-to-client handler defers to the client
 * thread, then hands the packet to an already-open ClanScreen or opens a new one built from it.
 * The action packet gets a no-op handler.
 */
package com.telvivel.mod.clan;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ClanScreenClientListener {

    private ClanScreenClientListener() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");

        // optional() marks the payload as not required of the other side. enqueueWork is needed
        // because screen state may only be changed on the main client thread, not in the network
        // callback.
        registrar.optional().playToClient(S2C_ClanScreenPacket.TYPE, S2C_ClanScreenPacket.STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof ClanScreen open) open.accept(msg);
            else mc.setScreen(new ClanScreen(msg));
        }));

        registrar.optional().playToClient(S2C_ClanPagePacket.TYPE, S2C_ClanPagePacket.STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // This makes the same open-or-reuse choice, but page packets reach an open screen
            // through show rather than accept.
            if (mc.screen instanceof ClanScreen open) open.show(msg);
            else mc.setScreen(new ClanScreen(msg));
        }));

        // The action packet is only registered here; the client never handles it.
        registrar.optional().playToServer(C2S_ClanScreenActionPacket.TYPE, C2S_ClanScreenActionPacket.STREAM_CODEC, (msg, ctx) -> {
        });
    }
}
