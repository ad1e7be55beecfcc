/*
 * Empty client-to-server payload under the id electric_dynamo, without the pc_ prefix that the
 * arena and combat packets use.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: electric dynamo request. The payload is empty.
 */
public record C2S_ElectricDynamoPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_ElectricDynamoPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "electric_dynamo"));

    /**
     * Nothing goes on the wire, and decoding returns the single instance built here, so adding a
     * field to the record would also mean replacing this codec.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_ElectricDynamoPacket> STREAM_CODEC = StreamCodec.unit(
            new C2S_ElectricDynamoPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
