/*
 * Sends one storm record: two VarInt ids, a center in doubles, five float values and an active
 * flag. The writer and reader list the fields in the same order, and the constructor receives the
 * reads left to right, so each read lands in its matching component.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_StormSyncPacket(int stormId, int typeId,
                                  double centerX, double centerY, double centerZ,
                                  float radius, float height,
                                  float driftX, float driftZ, float intensity,
                                  boolean active) implements CustomPacketPayload {
    public static final Type<S2C_StormSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pn_storm_sync"));
    public static final StreamCodec<FriendlyByteBuf, S2C_StormSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.stormId()); buf.writeVarInt(msg.typeId());
                        // The center uses eight-byte doubles, while radius, height, drift and
                        // intensity use four-byte floats, so only the position keeps double
                        // precision.
                        buf.writeDouble(msg.centerX()); buf.writeDouble(msg.centerY()); buf.writeDouble(msg.centerZ());
                        buf.writeFloat(msg.radius()); buf.writeFloat(msg.height());
                        buf.writeFloat(msg.driftX()); buf.writeFloat(msg.driftZ());
                        // After the two VarInts the size is fixed: three doubles, five floats and
                        // one boolean, that is 24 + 20 + 1 = 45 bytes.
                        buf.writeFloat(msg.intensity()); buf.writeBoolean(msg.active());
                    },
                    buf -> new S2C_StormSyncPacket(
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
