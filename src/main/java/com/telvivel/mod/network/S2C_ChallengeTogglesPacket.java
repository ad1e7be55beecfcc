package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client. Delivers a player's challenge toggle state: the query id it answers,
 * packed {@code bits}, a {@code level}, the {@code editable} and {@code reset} flags, and a
 * JSON string of up to 8192 characters.
 */
public record S2C_ChallengeTogglesPacket(UUID query, int bits, int level, boolean editable,
                                         boolean reset, String json) implements CustomPacketPayload {

    /**
     * Its channel id is prime:pc_challenge_toggles, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_ChallengeTogglesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_challenge_toggles"));

    public static final StreamCodec<FriendlyByteBuf, S2C_ChallengeTogglesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // Fields are written in record order, and the reader's arguments evaluate
                        // left to right in the same order. Reorder one side only and every later
                        // field is misread.
                        UUIDUtil.STREAM_CODEC.encode(buf, msg.query);
                        // Bits and level are varints, so small values take one byte. Negative ints
                        // take five.
                        buf.writeVarInt(msg.bits);
                        buf.writeVarInt(msg.level);
                        buf.writeBoolean(msg.editable);
                        buf.writeBoolean(msg.reset);
                        // The same 8192 limit is used on read; a longer json fails on both ends.
                        buf.writeUtf(msg.json, 8192);
                    },
                    buf -> new S2C_ChallengeTogglesPacket(
                            UUIDUtil.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(),
                            buf.readBoolean(), buf.readBoolean(), buf.readUtf(8192))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
