/*
 * Sends a single Pokémon UUID from client to server under its own payload id, with no other fields
 * in the body.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_RequestPokemonTreePacket(UUID pokemonUuid) implements CustomPacketPayload {

    public static final Type<C2S_RequestPokemonTreePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_request_pokemon_tree"));

    /**
     * The UUID goes out as its two 64-bit halves, 16 bytes in all, and the decoder reads the
     * halves back in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_RequestPokemonTreePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUUID(msg.pokemonUuid()),
                    buf -> new C2S_RequestPokemonTreePacket(buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
