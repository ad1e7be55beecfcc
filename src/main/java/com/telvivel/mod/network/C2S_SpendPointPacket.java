/*
 * Carries a boolean scope flag, a Pokémon UUID and a node id string from client to server under
 * the pc_spend_point id. Its wire layout matches the refund payload field for field, but its
 * separate TYPE id routes it to its own handler.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: spend one PC point on a node. */
public record C2S_SpendPointPacket(boolean forPokemon, UUID pokemonUuid, String nodeId)
        implements CustomPacketPayload {

    public static final Type<C2S_SpendPointPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_spend_point"));

    /**
     * Wire order is boolean, UUID, string. The decoder passes them to the constructor in that same
     * order, so reordering either side alone would misread every field after the change.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SpendPointPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBoolean(msg.forPokemon);
                        buf.writeUUID(msg.pokemonUuid);
                        buf.writeUtf(msg.nodeId);
                    },
                    buf -> new C2S_SpendPointPacket(
                            buf.readBoolean(),
                            buf.readUUID(),
                            buf.readUtf()));

    /** Convenience for player-scope spends. */
    public static C2S_SpendPointPacket forPlayer(String nodeId) {
        // forPokemon is false here. A UUID object is still required because writeUUID is called on
        // every encode regardless of the flag.
        return new C2S_SpendPointPacket(false, new UUID(0, 0), nodeId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
