/*
 * Sends the client a single anomaly arena type id, encoded as one VarInt under the channel id
 * pn_anomaly_arena.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: anomaly arena of type {@code typeId}.
 */
public record S2C_AnomalyArenaPacket(int typeId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AnomalyArenaPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pn_anomaly_arena"));

    /**
     * Encoder and decoder each touch exactly one VarInt, so the payload is the id alone; a type id
     * of 3 is sent as a single byte.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_AnomalyArenaPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> buf.writeVarInt(m.typeId()),
                    buf -> new S2C_AnomalyArenaPacket(buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
