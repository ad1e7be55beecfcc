/*
 * Empty client-to-server payload under pc_overdrive; the server learns only that the request
 * arrived.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: activate Overdrive. The payload is empty.
 */
public record C2S_OverdrivePacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_OverdrivePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pc_overdrive"));

    /**
     * The unit codec writes nothing, and its encoder accepts only values equal to the instance
     * given here, which every instance of this field-less record is.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_OverdrivePacket> STREAM_CODEC = StreamCodec.unit(
            new C2S_OverdrivePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
