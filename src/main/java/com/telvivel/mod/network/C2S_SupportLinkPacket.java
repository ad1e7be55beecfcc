/*
 * Field-less client-to-server signal identified only by the pc_support_link id in TYPE.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_SupportLinkPacket() implements CustomPacketPayload {

    public static final Type<C2S_SupportLinkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_support_link"));

    /**
     * Nothing is written to the buffer, and decoding always yields this single shared instance.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SupportLinkPacket> STREAM_CODEC =
            StreamCodec.unit(new C2S_SupportLinkPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
