/*
 * Server-to-client payload that toggles the glow on one entity, naming the entity by its network
 * id and the new state by a flag.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: turn glow on or off for a specific entity.
 */
public record S2C_TypeGlowPacket(int entityId, boolean shown) implements CustomPacketPayload {

    public static final Type<S2C_TypeGlowPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "type_glow"));

    /**
     * composite writes entityId as a VarInt and then the flag, and passes the decoded values to
     * the constructor in record component order.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_TypeGlowPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, S2C_TypeGlowPacket::entityId,
            ByteBufCodecs.BOOL, S2C_TypeGlowPacket::shown,
            S2C_TypeGlowPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
