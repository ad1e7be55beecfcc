/*
 * Sends a player UUID, a rank id string and a tier number to the client, encoding them in that
 * fixed order and decoding them in the same order.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_RankUpdatePacket(UUID playerId, String rankId, int tier) implements CustomPacketPayload {
    public static final Type<S2C_RankUpdatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "rank_update"));
    public static final StreamCodec<FriendlyByteBuf, S2C_RankUpdatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUUID(msg.playerId());
                        buf.writeUtf(msg.rankId());
                        // The tier is written with writeInt as a fixed four bytes, unlike the
                        // VarInts in the sibling packets, so the reader must use readInt to stay
                        // aligned.
                        buf.writeInt(msg.tier());
                    },
                    buf -> new S2C_RankUpdatePacket(buf.readUUID(), buf.readUtf(), buf.readInt())
            );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
