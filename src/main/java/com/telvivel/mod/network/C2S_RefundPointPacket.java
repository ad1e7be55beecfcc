/*
 * Carries a boolean scope flag, a Pokémon UUID and a node id string from client to server under
 * the pc_refund_point id. The network layer uses TYPE to route the payload to STREAM_CODEC, which
 * writes and reads the three fields in one fixed order.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: refund one previously-spent point. */
public record C2S_RefundPointPacket(boolean forPokemon, UUID pokemonUuid, String nodeId)
        implements CustomPacketPayload {

    public static final Type<C2S_RefundPointPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_refund_point"));

    /**
     * Wire order is boolean, UUID (16 bytes), string. The reader must take the fields in that same
     * order, or every later field decodes from the wrong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_RefundPointPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBoolean(msg.forPokemon);
                        buf.writeUUID(msg.pokemonUuid);
                        buf.writeUtf(msg.nodeId);
                    },
                    buf -> new C2S_RefundPointPacket(
                            buf.readBoolean(),
                            buf.readUUID(),
                            buf.readUtf()));

    /**
     * Player-scope requests set forPokemon to false. A UUID is still passed because the codec
     * writes one unconditionally.
     */
    public static C2S_RefundPointPacket forPlayer(String nodeId) {
        return new C2S_RefundPointPacket(false, new UUID(0, 0), nodeId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
