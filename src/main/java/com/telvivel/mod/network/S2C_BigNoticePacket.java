/*
 * Carries a single JSON string from server to client, written and read as one length-prefixed
 * UTF-8 string.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client notice. Carries a JSON description of the notice, up to 8192 characters.
 */
public record S2C_BigNoticePacket(String json) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_BigNoticePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "big_notice"));

    /**
     * Both directions use the same 8192-character cap, so any string the encoder accepts is also
     * within the decoder's limit. A longer notice fails when it is written rather than being cut
     * short.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_BigNoticePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.json(), 8192),
                    buf -> new S2C_BigNoticePacket(buf.readUtf(8192))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
