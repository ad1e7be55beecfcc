/*
 * Sends a Pokémon UUID from client to server together with an ordered list of ability id strings.
 * The list travels as a VarInt count followed by that many strings, so the decoder knows how many
 * to read before building the record.
 */
package com.telvivel.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_SetPokemonLoadoutPacket(UUID pokemonUuid, List<String> abilityIds)
        implements CustomPacketPayload {

    public static final Type<C2S_SetPokemonLoadoutPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_set_pkm_loadout"));

    /**
     * For example, a UUID with ["a","b"] is written as 16 UUID bytes, the count 2, then each
     * string with its own length prefix. An empty list writes only the count 0 and decodes to an
     * empty list.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SetPokemonLoadoutPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUUID(msg.pokemonUuid);
                        buf.writeVarInt(msg.abilityIds.size());
                        for (String id : msg.abilityIds) buf.writeUtf(id);
                    },
                    buf -> {
                        UUID uuid = buf.readUUID();
                        int count = buf.readVarInt();
                        // A fresh ArrayList is filled in wire order, so the list keeps the same
                        // element order the client sent.
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < count; i++) ids.add(buf.readUtf());
                        return new C2S_SetPokemonLoadoutPacket(uuid, ids);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
