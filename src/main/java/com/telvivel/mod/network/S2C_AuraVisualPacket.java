/*
 * Tells the client which aura visual a player shows, sending the player's UUID and the aura id
 * string.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: aura visual {@code auraId} for player {@code playerId}. */
public record S2C_AuraVisualPacket(UUID playerId, String auraId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AuraVisualPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "aura_visual"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AuraVisualPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        // writeUUID writes the UUID as two longs, a fixed 16 bytes, ahead of the
                        // string.
                        buf.writeUUID(m.playerId());
                        buf.writeUtf(m.auraId());
                    },
                    buf -> new S2C_AuraVisualPacket(buf.readUUID(), buf.readUtf()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
