/*
 * Defines the client-to-server request to change the Guardian party. It carries an action code,
 * the guardian's UUID and a place number, encoded as varint, UUID, varint.
 */
package com.telvivel.mod.guardian;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S Guardian party change request: {@code ASK}, {@code PUT} or {@code REMOVE}.
 */
public record C2S_GuardianPartyPacket(int action, UUID guardian, int place)
        implements CustomPacketPayload {

    /**
     * These are the codes for the action field; place is encoded with every action code, whichever
     * one is sent.
     */
    public static final int ASK = 0;
    public static final int PUT = 1;
    public static final int REMOVE = 2;

    /**
     * Registered under prime:guardian_party_change; sender and receiver must agree on this id.
     */
    public static final Type<C2S_GuardianPartyPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "guardian_party_change"));

    public static final StreamCodec<FriendlyByteBuf, C2S_GuardianPartyPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The reader below reads varint, UUID, varint in this same order, so
                        // reordering either side breaks decoding.
                        buf.writeVarInt(msg.action());
                        buf.writeUUID(msg.guardian());
                        buf.writeVarInt(msg.place());
                    },
                    buf -> new C2S_GuardianPartyPacket(
                            buf.readVarInt(), buf.readUUID(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
