/*
 * Sends one player's clan name and colour to the client as a UUID followed by two strings, and
 * decodes them in that same order.
 */
package com.telvivel.mod.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client. Carries one player's clan name and clan color.
 */
public record S2C_ClanUpdatePacket(UUID playerId, String clanName, String clanColor) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_ClanUpdatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "clan_update"));

    /**
     * No length is passed to writeUtf or readUtf, so both strings fall under the buffer's default
     * string limit. The reader must take the UUID first and then the name before the colour,
     * matching the writer.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_ClanUpdatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUUID(msg.playerId);
                        buf.writeUtf(msg.clanName);
                        buf.writeUtf(msg.clanColor);
                    },
                    buf -> new S2C_ClanUpdatePacket(buf.readUUID(), buf.readUtf(), buf.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
