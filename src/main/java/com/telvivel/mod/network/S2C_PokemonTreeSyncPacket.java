/*
 * Sends a UUID together with a JSON string. The string is written and read with the same
 * 262144-character cap, so any string the encoder accepts also fits the decoder's limit.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_PokemonTreeSyncPacket(UUID pokemonUuid, String json) implements CustomPacketPayload {

    public static final Type<S2C_PokemonTreeSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_pokemon_tree_sync"));

    public static final StreamCodec<FriendlyByteBuf, S2C_PokemonTreeSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUUID(msg.pokemonUuid());
                        // This cap is far above the default limit of 32767 characters that the
                        // no-argument writeUtf uses.
                        buf.writeUtf(msg.json(), 262144);
                    },
                    buf -> new S2C_PokemonTreeSyncPacket(buf.readUUID(), buf.readUtf(262144))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
