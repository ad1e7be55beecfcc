/*
 * Sends the client arena lobby JSON together with a flag for opening the lobby UI.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: arena lobby data as JSON.
 * openUi tells whether the lobby UI should be opened.
 */
public record S2C_ArenaLobbyPacket(boolean openUi, String json) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_ArenaLobbyPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pc_arena_lobby"));

    public static final StreamCodec<FriendlyByteBuf, S2C_ArenaLobbyPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeBoolean(m.openUi());
                        // The 262144-character limit replaces writeUtf's smaller default so large
                        // lobby JSON fits; a longer string makes encoding throw.
                        buf.writeUtf(m.json(), 262144);
                    },
                    buf -> new S2C_ArenaLobbyPacket(buf.readBoolean(), buf.readUtf(262144)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
