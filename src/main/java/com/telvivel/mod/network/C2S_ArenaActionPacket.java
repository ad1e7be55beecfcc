/*
 * Client-to-server payload carrying an arena action name and a string argument, written as two UTF
 * strings in that order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server arena action with a string argument. */
public record C2S_ArenaActionPacket(String action, String argument)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_ArenaActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pc_arena_action"));

    /**
     * Encoder and decoder must agree on order, action then argument. readUtf with no length uses
     * the default maximum, so an over-long string fails decoding instead of being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_ArenaActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeUtf(msg.action());
                buf.writeUtf(msg.argument());
            },
            buf -> new C2S_ArenaActionPacket(buf.readUtf(), buf.readUtf())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
