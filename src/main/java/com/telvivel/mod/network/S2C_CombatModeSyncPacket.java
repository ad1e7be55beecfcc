/*
 * Syncs a single on/off combat flag from server to client, encoded as one boolean.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server tells this client whether combat mode is active. */
public record S2C_CombatModeSyncPacket(boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_CombatModeSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_combat_sync"));

    /**
     * The payload is exactly one byte on the wire, and the decoder turns that byte back into the
     * flag with no further checks.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_CombatModeSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeBoolean(msg.active),
                    buf -> new S2C_CombatModeSyncPacket(buf.readBoolean())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
