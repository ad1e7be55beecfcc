package com.telvivel.mod.emote.net;

import com.telvivel.mod.emote.EmoteClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers payload handlers under {@code prime} (both directions in the same set) and routes inbound
 * packets into {@link EmoteClient}. Outbound sends go through {@link #send} and are no-ops when the
 * server doesn't declare the channel.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteClientNetwork {

    private EmoteClientNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets the client connect to servers that lack the prime channel instead of
        // failing the handshake.
        PayloadRegistrar registrar = event.registrar("prime").optional();

        // Inbound handlers run on the network thread; enqueueWork defers each EmoteClient call to
        // the main client thread.
        registrar.playToClient(S2C_EmoteDefsPacket.TYPE, S2C_EmoteDefsPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> EmoteClient.onDefs(msg)));
        registrar.playToClient(S2C_EmoteStatePacket.TYPE, S2C_EmoteStatePacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> EmoteClient.onState(msg)));
        registrar.playToClient(S2C_EmoteSessionPacket.TYPE, S2C_EmoteSessionPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> EmoteClient.onSession(msg)));
        registrar.playToClient(S2C_EmoteEventPacket.TYPE, S2C_EmoteEventPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> EmoteClient.onEvent(msg)));
        registrar.playToClient(S2C_EmoteMarkPacket.TYPE, S2C_EmoteMarkPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> EmoteClient.onMark(msg)));

        // Server-bound types are registered here only so the codec and channel exist for sending;
        // the client never receives them, so the handlers do nothing.
        registrar.playToServer(C2S_EmoteRequestPacket.TYPE, C2S_EmoteRequestPacket.STREAM_CODEC,
                (msg, ctx) -> {});
        registrar.playToServer(C2S_EmoteInputPacket.TYPE, C2S_EmoteInputPacket.STREAM_CODEC,
                (msg, ctx) -> {});
    }

    /** Whether the connected server advertised the C2S request channel. */
    public static boolean available() {
        // getConnection is null while not in a world, so this reports false then.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn != null && conn.hasChannel(C2S_EmoteRequestPacket.TYPE);
    }

    /** Sends if the server supports the emote channel; silently no-ops otherwise. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The channel is checked per payload type, so a server that supports only some emote
        // packets still gets those it advertised.
        if (conn != null && conn.hasChannel(payload.type())) {
            PacketDistributor.sendToServer(payload);
        }
    }
}
