/*
 * Sends one action string from client to server, with a length cap that both the encoder and the
 * decoder enforce.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: a tactics action picked by the player. */
public record C2S_TacticsActionPacket(String action) implements CustomPacketPayload {

    /**
     * The writer and the reader share this cap. writeUtf rejects a longer string before it is
     * sent, and readUtf rejects one on arrival, so both sides must use the same value.
     */
    public static final int MAX_LENGTH = 256;

    public static final Type<C2S_TacticsActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "c2s_tactics_action"));

    /**
     * Both lambdas pass MAX_LENGTH explicitly rather than relying on the 32767 default.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_TacticsActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.action, MAX_LENGTH),
                    buf -> new C2S_TacticsActionPacket(buf.readUtf(MAX_LENGTH)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
