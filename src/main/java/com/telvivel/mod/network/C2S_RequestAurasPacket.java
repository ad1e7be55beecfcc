/*
 * Field-less client-to-server request whose meaning lies entirely in its TYPE id, so the payload
 * body is empty.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: ask the server for the aura list. */
public record C2S_RequestAurasPacket() implements CustomPacketPayload {

    public static final Type<C2S_RequestAurasPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_request_auras"));

    /**
     * unit writes no bytes, and decoding returns this one shared instance. Every instance of a
     * field-less record is equal, so encoding any of them passes unit's equality check.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_RequestAurasPacket> STREAM_CODEC =
            StreamCodec.unit(new C2S_RequestAurasPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
