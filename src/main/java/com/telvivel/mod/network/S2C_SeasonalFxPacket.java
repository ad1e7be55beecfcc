/*
 * Sends one positioned effect event with eleven fields. The codec writes them in record order as
 * VarInts, doubles and a trailing boolean. The reader rebuilds the record from reads in that same
 * order, which relies on Java's left-to-right evaluation of arguments.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Seasonal effect start/end packet.
 *
 * kind field selects the effect:
 *   RIFT_RING    (0)
 *   BARRIER_STRIP(1)
 *   DOME_AIR     (2)
 *
 * typeId and a..d are generic slots whose meaning depends on {@code kind};
 * x,y,z give the effect position and {@code closing} marks the end of the effect.
 */
public record S2C_SeasonalFxPacket(int kind, int id, int typeId,
                                   double x, double y, double z,
                                   int a, int b, int c, int d,
                                   boolean closing) implements CustomPacketPayload {
    /**
     * These are the values for the kind field, but the codec never checks that kind is one of
     * them; any VarInt is sent and accepted.
     */
    public static final int RIFT_RING = 0;
    public static final int BARRIER_STRIP = 1;
    public static final int DOME_AIR = 2;

    public static final Type<S2C_SeasonalFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pn_seasonal_fx"));
    public static final StreamCodec<FriendlyByteBuf, S2C_SeasonalFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.kind());
                        buf.writeVarInt(msg.id());
                        buf.writeVarInt(msg.typeId());
                        // Coordinates are sent as full eight-byte doubles, so a position keeps its
                        // exact value across the network.
                        buf.writeDouble(msg.x()); buf.writeDouble(msg.y()); buf.writeDouble(msg.z());
                        buf.writeVarInt(msg.a()); buf.writeVarInt(msg.b());
                        buf.writeVarInt(msg.c()); buf.writeVarInt(msg.d());
                        // The closing flag is the final byte; adding a field before it without
                        // changing the reader at the same spot would shift every later read.
                        buf.writeBoolean(msg.closing());
                    },
                    buf -> new S2C_SeasonalFxPacket(
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
