/*
 * Empty client-to-server payload identified by pc_free_roam; only its arrival carries meaning.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_FreeRoamPacket() implements CustomPacketPayload {
    public static final Type<C2S_FreeRoamPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_free_roam"));

    /**
     * No bytes are written, and every decode yields this one shared instance, which is sound only
     * while the record stays field-less.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_FreeRoamPacket> STREAM_CODEC = StreamCodec.unit(new C2S_FreeRoamPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
