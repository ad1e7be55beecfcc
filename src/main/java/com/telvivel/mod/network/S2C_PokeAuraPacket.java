/*
 * Sends an entity id and an integer named hidden from server to client, each written as a VarInt
 * and read back in the same order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_PokeAuraPacket(int entityId, int hidden) implements CustomPacketPayload {
    public static final Type<S2C_PokeAuraPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pn_pokeaura"));
    public static final StreamCodec<FriendlyByteBuf, S2C_PokeAuraPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId());
                        buf.writeVarInt(msg.hidden());
                    },
                    buf -> new S2C_PokeAuraPacket(buf.readVarInt(), buf.readVarInt())
            );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
