/*
 * Sends an aura id, its level and whether it is equipped, written as a string, a fixed 4-byte int
 * and a boolean.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client hint about aura {@code auraId} at level {@code level}
 * and whether it is equipped.
 */
public record S2C_AuraHintPacket(String auraId, int level, boolean equipped) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AuraHintPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "aura_hint"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AuraHintPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeUtf(m.auraId());
                        // writeInt always spends 4 bytes on level, so the decoder pairs it with
                        // readInt rather than readVarInt.
                        buf.writeInt(m.level());
                        buf.writeBoolean(m.equipped());
                    },
                    buf -> new S2C_AuraHintPacket(buf.readUtf(), buf.readInt(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
