/*
 * Client-to-server payload holding a single version string, with its codec composed from one field
 * codec.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: announces the installed pack version (at most 64 characters). */
public record C2S_PackVersionPacket(String version) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_PackVersionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pack_version"));

    /**
     * stringUtf8(64) caps the string at 64 characters in both directions: a longer version fails
     * to encode on the sender, and a longer one on the wire fails to decode.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_PackVersionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), C2S_PackVersionPacket::version,
            C2S_PackVersionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
