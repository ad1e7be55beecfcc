/*
 * Server-to-client payload for a story toast: a speaker name, a line of text and a color int, sent
 * under the type id prime:story_toast.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_StoryToastPacket(String speaker, String line, int color) implements CustomPacketPayload {

    public static final Type<S2C_StoryToastPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "story_toast"));

    /**
     * Reads must follow the write order speaker, line, color; the color is a fixed four-byte int,
     * so negative values come through intact.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_StoryToastPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeUtf(msg.speaker()); buf.writeUtf(msg.line()); buf.writeInt(msg.color()); },
            buf -> new S2C_StoryToastPacket(buf.readUtf(), buf.readUtf(), buf.readInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
