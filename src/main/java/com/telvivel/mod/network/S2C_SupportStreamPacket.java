/*
 * Server-to-client payload for a support stream between two entities named by network id, with a
 * ward flag, a short type id, a travel speed and start and end points. The decoder reads the
 * fields in exactly the order the encoder writes them, so adding a field means changing both sides
 * together.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client. A support stream from one entity to another, with its
 * type id, travel speed and start/end positions.
 */
public record S2C_SupportStreamPacket(int sourceId, int targetId, boolean ward, String typeId,
                                      float speed, float fromX, float fromY, float fromZ,
                                      float toX, float toY, float toZ) implements CustomPacketPayload {

    /**
     * Caps typeId at 16 characters on both write and read; a longer id makes encoding throw
     * instead of truncating.
     */
    private static final int TYPE_LIMIT = 16;

    public static final Type<S2C_SupportStreamPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "support_stream"));

    public static final StreamCodec<FriendlyByteBuf, S2C_SupportStreamPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.sourceId());
                buf.writeVarInt(msg.targetId());
                buf.writeBoolean(msg.ward());
                buf.writeUtf(msg.typeId(), TYPE_LIMIT);
                buf.writeFloat(msg.speed());
                // Positions go as single-precision floats, so near x = 1,000,000 the step between
                // representable values is 0.0625 blocks.
                buf.writeFloat(msg.fromX());
                buf.writeFloat(msg.fromY());
                buf.writeFloat(msg.fromZ());
                buf.writeFloat(msg.toX());
                buf.writeFloat(msg.toY());
                buf.writeFloat(msg.toZ());
            },
            buf -> new S2C_SupportStreamPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readUtf(TYPE_LIMIT), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
