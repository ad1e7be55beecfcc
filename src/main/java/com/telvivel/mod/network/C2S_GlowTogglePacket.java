/*
 * Empty client-to-server payload under glow_toggle, so the request is signalled only by the packet
 * arriving.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: toggle glow. The payload is empty.
 */
public record C2S_GlowTogglePacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_GlowTogglePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "glow_toggle"));

    /**
     * The unit codec sends an empty body, and its encoder accepts only values equal to this
     * instance. Every instance of a field-less record is equal to it.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_GlowTogglePacket> STREAM_CODEC = StreamCodec.unit(
            new C2S_GlowTogglePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
