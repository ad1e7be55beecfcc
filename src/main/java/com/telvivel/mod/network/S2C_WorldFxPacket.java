/*
 * Server-to-client payload asking for a named world effect at a position for a duration; the
 * doubles, the key and the duration are read back in write order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client. A world effect at a position, named by {@code key}, that
 * lasts for {@code duration}.
 */
public record S2C_WorldFxPacket(double x, double y, double z, String key, int duration)
        implements CustomPacketPayload {

    public static final Type<S2C_WorldFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_world_fx"));

    public static final StreamCodec<FriendlyByteBuf, S2C_WorldFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeDouble(msg.x());
                buf.writeDouble(msg.y());
                buf.writeDouble(msg.z());
                // No explicit cap, so the key falls back to the buffer's default of 32767
                // characters.
                buf.writeUtf(msg.key());
                // A VarInt takes one byte for 0 to 127 but five for any negative duration.
                buf.writeVarInt(msg.duration());
            },
            buf -> new S2C_WorldFxPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readUtf(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
