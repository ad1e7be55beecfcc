package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * An attack missed.
 *
 * <p>{@code attackerId} and {@code targetId} are entity ids; {@code x}/{@code y}/{@code z}
 * is a position; {@code fx} is an effect id; {@code dodge} is sent as a single byte.
 */
public record S2C_MoveMissPacket(int attackerId, int targetId, double x, double y, double z, String fx, int dodge) implements CustomPacketPayload {

    /**
     * Its channel id is prime:s2c_move_miss, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_MoveMissPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_move_miss"));

    public static final StreamCodec<FriendlyByteBuf, S2C_MoveMissPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // Unlike the other packets, the entity ids here are fixed four-byte ints
                        // rather than varints. The client must read them with readInt.
                        buf.writeInt(msg.attackerId());
                        buf.writeInt(msg.targetId());
                        // The position is sent as full doubles, twenty-four bytes in total.
                        buf.writeDouble(msg.x());
                        buf.writeDouble(msg.y());
                        buf.writeDouble(msg.z());
                        buf.writeUtf(msg.fx());
                        // Only the low byte of dodge is written. It reads back signed, so values
                        // above 127 arrive negative.
                        buf.writeByte(msg.dodge());
                    },
                    buf -> new S2C_MoveMissPacket(buf.readInt(), buf.readInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(),
                            buf.readByte())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
