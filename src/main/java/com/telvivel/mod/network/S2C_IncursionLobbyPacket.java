package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Pushes the incursion lobby state to a client.
 *
 * <ul>
 *   <li>{@code openUi} — whether the client should open the lobby screen.</li>
 *   <li>{@code json} — the lobby state as a JSON string, up to 262144 characters.</li>
 * </ul>
 */
public record S2C_IncursionLobbyPacket(boolean openUi, String json) implements CustomPacketPayload {

    /**
     * Its channel id is prime:pc_incursion_lobby, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_IncursionLobbyPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_incursion_lobby"));

    public static final StreamCodec<FriendlyByteBuf, S2C_IncursionLobbyPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBoolean(msg.openUi);
                        // Both sides use the 262144 limit, so change them together. A longer json
                        // fails on both ends, and a near-limit string can still exceed the custom
                        // payload size the connection accepts.
                        buf.writeUtf(msg.json, 262144);
                    },
                    buf -> new S2C_IncursionLobbyPacket(buf.readBoolean(), buf.readUtf(262144))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
