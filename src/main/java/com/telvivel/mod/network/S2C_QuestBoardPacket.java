/*
 * Wraps one JSON string for the client, so the whole payload is that single length-prefixed
 * string, with a 262144-character limit on both sides.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_QuestBoardPacket(String json) implements CustomPacketPayload {

    public static final Type<S2C_QuestBoardPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "quest_board"));

    public static final StreamCodec<FriendlyByteBuf, S2C_QuestBoardPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.json(), 262144),
                    buf -> new S2C_QuestBoardPacket(buf.readUtf(262144))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
