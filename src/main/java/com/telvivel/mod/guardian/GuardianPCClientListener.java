/*
 * Declares the Guardian PC and party payloads on the prime channel and routes what the server
 * sends. PC sync packets go to the open PC screen or open a new one, and party sync packets go
 * into GuardianPartyState. Every registration is optional, and the two server-bound payloads get
 * empty handlers because the client only sends them.
 */
package com.telvivel.mod.guardian;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers and handles Guardian's PC-sync payloads on the client. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class GuardianPCClientListener {

    private GuardianPCClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime");
        // Calling optional() on each registration lets the connection continue when the server
        // does not know that payload.
        registrar.optional().playToClient(
                S2C_GuardianPCPacket.TYPE, S2C_GuardianPCPacket.STREAM_CODEC,
                GuardianPCClientListener::handle);
        // Server-bound payload: declared here, nothing to handle on the client.
        registrar.optional()
                .playToServer(C2S_GuardianPCActionPacket.TYPE,
                        C2S_GuardianPCActionPacket.STREAM_CODEC, (msg, ctx) -> {});
        // Party sync.
        registrar.optional().playToClient(
                S2C_GuardianPartyPacket.TYPE, S2C_GuardianPartyPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> GuardianPartyState.accept(msg)));
        // Declared like the PC action so the client can send party change requests.
        registrar.optional()
                .playToServer(C2S_GuardianPartyPacket.TYPE,
                        C2S_GuardianPartyPacket.STREAM_CODEC, (msg, ctx) -> {});
    }

    private static void handle(S2C_GuardianPCPacket msg, IPayloadContext ctx) {
        // Queued onto the client thread because it reads and changes mc.screen.
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            Screen screen = mc.screen;
            // When the PC screen is already open, the packet updates it in place. Otherwise the
            // packet opens a new PC screen, replacing whatever screen was shown.
            if (screen instanceof GuardianPCScreen open) {
                open.accept(msg);
            } else {
                mc.setScreen(new GuardianPCScreen(msg));
            }
        });
    }
}
