/*
 * Server-to-client payload that carries one tactics page as a single JSON string under the type id
 * prime:s2c_tactics_page.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client. Carries one tactics page payload as a JSON-serialized
 * string, capped at {@link #MAX_LENGTH} characters.
 */
public record S2C_TacticsPagePacket(String json) implements CustomPacketPayload {
    /**
     * 262,144 is 2^18; writeUtf and readUtf both enforce it, so an oversized page fails to encode
     * on the server and an oversized incoming string fails to decode.
     */
    public static final int MAX_LENGTH = 262_144;
    public static final Type<S2C_TacticsPagePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_tactics_page"));

    public static final StreamCodec<FriendlyByteBuf, S2C_TacticsPagePacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeUtf(msg.json(), MAX_LENGTH),
            buf -> new S2C_TacticsPagePacket(buf.readUtf(MAX_LENGTH))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
