/*
 * Sends toast text and a color: two strings under writeUtf's default length cap, then the color as
 * a fixed int.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: aura toast with title, subtitle and color. */
public record S2C_AuraToastPacket(String title, String subtitle, int color) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AuraToastPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "aura_toast"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AuraToastPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeUtf(m.title());
                        buf.writeUtf(m.subtitle());
                        // A fixed int suits color values: an ARGB color with the top bit set is
                        // negative and would take 5 bytes as a VarInt, against 4 here.
                        buf.writeInt(m.color());
                    },
                    buf -> new S2C_AuraToastPacket(buf.readUtf(), buf.readUtf(), buf.readInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
