/*
 * Sends an entity id, a list of resource locations and two flags from server to client. The
 * composite codec writes and reads these four fields in the order the record lists them, so the
 * wire layout follows that component order.
 */
package com.telvivel.mod.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_PartyBallsPacket(int entityId, List<ResourceLocation> balls,
                                   boolean backpack, boolean shown) implements CustomPacketPayload {
    public static final Type<S2C_PartyBallsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "party_balls"));
    /**
     * The layout is a VarInt id, then a length-prefixed list of resource locations, then two
     * booleans of one byte each.
     */
    public static final StreamCodec<ByteBuf, S2C_PartyBallsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, S2C_PartyBallsPacket::entityId,
                    ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list()), S2C_PartyBallsPacket::balls,
                    ByteBufCodecs.BOOL, S2C_PartyBallsPacket::backpack,
                    ByteBufCodecs.BOOL, S2C_PartyBallsPacket::shown,
                    S2C_PartyBallsPacket::new
            );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
