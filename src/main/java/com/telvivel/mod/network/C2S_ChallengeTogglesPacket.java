/*
 * Client-to-server payload that sends a query UUID, an integer bit set and a level, under the
 * pc_challenge_toggles_set id.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_ChallengeTogglesPacket(UUID query, int bits, int level)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_ChallengeTogglesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime",
                    "pc_challenge_toggles_set"));

    /**
     * Wire layout is the UUID as two longs through UUIDUtil's codec, then bits and level as
     * VarInts. Small non-negative values take fewer bytes, for example level 3 takes one byte,
     * while any negative int takes five.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_ChallengeTogglesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        UUIDUtil.STREAM_CODEC.encode(buf, msg.query());
                        buf.writeVarInt(msg.bits());
                        buf.writeVarInt(msg.level());
                    },
                    buf -> new C2S_ChallengeTogglesPacket(
                            UUIDUtil.STREAM_CODEC.decode(buf),
                            buf.readVarInt(),
                            buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
