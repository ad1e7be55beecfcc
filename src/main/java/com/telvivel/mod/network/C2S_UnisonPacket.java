/*
 * Field-less client-to-server request identified only by the pc_unison id in TYPE.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: unison request. */
public record C2S_UnisonPacket() implements CustomPacketPayload {

    public static final Type<C2S_UnisonPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_unison"));

    /**
     * unit writes no bytes and decodes to this one instance, so the request carries no parameters.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_UnisonPacket> STREAM_CODEC =
            StreamCodec.unit(new C2S_UnisonPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
