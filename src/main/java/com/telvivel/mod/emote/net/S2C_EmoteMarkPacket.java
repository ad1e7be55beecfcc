/*
 * Tells the client an entity's mark as a varint entity id followed by a single byte, with
 * MARK_NONE (0) and MARK_TAG (1) as the defined values.
 */
package com.telvivel.mod.emote.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: mark state for an entity. */
public record S2C_EmoteMarkPacket(int entityId, int mark) implements CustomPacketPayload {

    public static final int MARK_NONE = 0;
    public static final int MARK_TAG = 1;

    public static final Type<S2C_EmoteMarkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_mark"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EmoteMarkPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId);
                        // mark is one byte on the wire, so values above 127 read back negative.
                        buf.writeByte(msg.mark);
                    },
                    buf -> new S2C_EmoteMarkPacket(buf.readVarInt(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
