/*
 * Field-less client-to-server signal that servers tell apart from other payloads only by the
 * sash_toggle id in TYPE.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: toggle the sash. */
public record C2S_SashTogglePacket() implements CustomPacketPayload {

    public static final Type<C2S_SashTogglePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "sash_toggle"));

    /**
     * unit encodes nothing and decodes to this shared instance, so no per-packet data can travel
     * with it. Adding a field would need a field-wise codec like those of the other payloads.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SashTogglePacket> STREAM_CODEC =
            StreamCodec.unit(new C2S_SashTogglePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
