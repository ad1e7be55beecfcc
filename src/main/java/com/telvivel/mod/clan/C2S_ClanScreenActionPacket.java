/*
 * Carries one clan-screen click from client to server as two strings: an action kind and its
 * argument, under the id prime:clan_screen_action. The codec writes the action, then the argument,
 * and reads them back in that same order.
 */
package com.telvivel.mod.clan;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A button (or list row) pressed on the clan screen. */
public record C2S_ClanScreenActionPacket(String action, String argument) implements CustomPacketPayload {

    public static final Type<C2S_ClanScreenActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "clan_screen_action"));
    public static final StreamCodec<FriendlyByteBuf, C2S_ClanScreenActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // Writer and reader share the 64-character limit, so a longer action or argument
                // is refused when encoded or decoded instead of being cut short.
                buf.writeUtf(msg.action(), 64);
                buf.writeUtf(msg.argument(), 64);
            },
            buf -> new C2S_ClanScreenActionPacket(buf.readUtf(64), buf.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
