/*
 * Client-to-server payload carrying one trainer type id string, sent under pc_choose_type.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_ChooseTrainerTypePacket(String typeId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_ChooseTrainerTypePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_choose_type"));

    /**
     * The id travels as a single length-prefixed UTF-8 string. readUtf applies the default maximum
     * length, so an over-long id makes decoding fail rather than truncate.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_ChooseTrainerTypePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.typeId()),
                    buf -> new C2S_ChooseTrainerTypePacket(buf.readUtf()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
