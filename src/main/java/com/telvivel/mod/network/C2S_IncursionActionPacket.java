/*
 * Client-to-server payload for incursion actions, laid out the same way as the arena action packet
 * (two UTF strings) but registered under its own pc_incursion_action id.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server incursion action with a string argument. */
public record C2S_IncursionActionPacket(String action, String argument)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_IncursionActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pc_incursion_action"));

    /**
     * Decoding reads action first and then argument, mirroring the writer; empty strings
     * round-trip as zero-length strings.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_IncursionActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeUtf(msg.action());
                buf.writeUtf(msg.argument());
            },
            buf -> new C2S_IncursionActionPacket(buf.readUtf(), buf.readUtf())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
