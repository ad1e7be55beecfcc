package com.telvivel.mod.network;

import com.telvivel.mod.combat.tactics.TacticsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side handler for the {@link S2C_TacticsPagePacket Tactics page}.
 * The channel is registered as <strong>optional</strong>: receiving the page
 * opens {@link com.telvivel.mod.combat.tactics.TacticsScreen}, and actions
 * are only sent back when the server has the channel.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class TacticsClientListener {

    private TacticsClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Marking the registrar optional lets the client still join servers that lack the "prime"
        // channel, so nothing here may assume the server answers.
        PayloadRegistrar registrar = event.registrar("prime").optional();
        registrar.playToClient(
                S2C_TacticsPagePacket.TYPE,
                S2C_TacticsPagePacket.STREAM_CODEC,
                TacticsClientListener::handle
        );
        // The serverbound type is registered here too so the client can encode it; the handler is
        // empty because the client only sends this packet.
        registrar.playToServer(
                C2S_TacticsActionPacket.TYPE,
                C2S_TacticsActionPacket.STREAM_CODEC,
                (pkt, ctx) -> { /* clients never receive this */ }
        );
    }

    public static void handle(S2C_TacticsPagePacket pkt, IPayloadContext ctx) {
        // Network handlers run off the main thread, so opening the screen is queued onto the
        // client thread.
        ctx.enqueueWork(() -> TacticsScreen.show(pkt.json()));
    }

    /** Sends a button action back to the server. */
    public static void send(String action) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // Action strings only go to a connection that negotiated the Tactics
        // channel, and only with a bounded length.
        if (conn == null || action == null || action.isEmpty()
                || action.length() > C2S_TacticsActionPacket.MAX_LENGTH
                || !conn.hasChannel(C2S_TacticsActionPacket.TYPE)) return;
        // Only reached after the checks above, so a null, empty or over-256-character action is
        // dropped without sending.
        PacketDistributor.sendToServer(new C2S_TacticsActionPacket(action));
    }
}
