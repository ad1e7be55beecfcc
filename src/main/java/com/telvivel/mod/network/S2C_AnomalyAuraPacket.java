/*
 * Turns an anomaly aura on or off for one entity, sending the entity id as a VarInt followed by a
 * one-byte boolean.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: start/stop an anomaly aura on entity
 * {@code entityId}.
 */
public record S2C_AnomalyAuraPacket(int entityId, boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AnomalyAuraPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pn_anomaly_aura"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AnomalyAuraPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeVarInt(m.entityId());
                        // The active flag follows the id, so a reader must take the VarInt first.
                        buf.writeBoolean(m.active());
                    },
                    buf -> new S2C_AnomalyAuraPacket(buf.readVarInt(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
