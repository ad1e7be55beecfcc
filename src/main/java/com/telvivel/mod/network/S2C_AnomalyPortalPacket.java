/*
 * Syncs one anomaly portal to the client: its id, type, position, closing flag, age, and the view
 * and sky values, under channel id pn_anomaly_door. The codec writes and reads the nine fields in
 * the record's component order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: state of an anomaly portal at (x,y,z).
 */
public record S2C_AnomalyPortalPacket(int portalId, int typeId,
                                      double x, double y, double z,
                                      boolean closing, int age,
                                      int view, int sky) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AnomalyPortalPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pn_anomaly_door"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AnomalyPortalPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeVarInt(m.portalId());
                        buf.writeVarInt(m.typeId());
                        // Coordinates are sent as full 8-byte doubles, so the client gets the
                        // exact position.
                        buf.writeDouble(m.x());
                        buf.writeDouble(m.y());
                        buf.writeDouble(m.z());
                        buf.writeBoolean(m.closing());
                        buf.writeVarInt(m.age());
                        buf.writeVarInt(m.view());
                        // sky is a fixed 4-byte int while age and view are VarInts, so the decoder
                        // pairs this field with readInt, not readVarInt.
                        buf.writeInt(m.sky());
                    },
                    buf -> new S2C_AnomalyPortalPacket(
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readBoolean(), buf.readVarInt(),
                            buf.readVarInt(), buf.readInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
