package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells the client that it landed a hit.
 *
 * <ul>
 *   <li>{@code entityId} — the struck entity's runtime id.</li>
 *   <li>{@code amount} — the damage dealt.</li>
 *   <li>{@code effectiveness} — how effective the hit was.</li>
 * </ul>
 */
public record S2C_HitmarkerPacket(int entityId, float amount, int effectiveness) implements CustomPacketPayload {

    /**
     * Its channel id is prime:pc_hitmarker, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_HitmarkerPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_hitmarker"));

    public static final StreamCodec<FriendlyByteBuf, S2C_HitmarkerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // Entity id and effectiveness are varints, so small values take one byte
                        // and negatives take five. Amount is a fixed four-byte float.
                        buf.writeVarInt(msg.entityId);
                        buf.writeFloat(msg.amount);
                        buf.writeVarInt(msg.effectiveness);
                    },
                    buf -> new S2C_HitmarkerPacket(buf.readVarInt(), buf.readFloat(), buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
