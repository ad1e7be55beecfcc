/*
 * Carries a client's emote request to the server as an action code, the emote id it applies to and
 * an integer argument, encoded by STREAM_CODEC in that order as a byte, a string and a varint.
 */
package com.telvivel.mod.emote.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server emote intent. */
public record C2S_EmoteRequestPacket(int action, String emoteId, int arg) implements CustomPacketPayload {

    public static final int START = 0;
    public static final int STOP = 1;
    public static final int FAVORITE = 2;
    public static final int PREFS = 3;
    public static final int CANCEL = 4;

    public static final Type<C2S_EmoteRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_request"));

    public static final StreamCodec<FriendlyByteBuf, C2S_EmoteRequestPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeByte(msg.action);
                        // The 64-character cap is applied on both write and read, so a longer id
                        // cannot travel in this packet; action shares the one-byte limit and
                        // decodes within -128..127.
                        buf.writeUtf(msg.emoteId, 64);
                        buf.writeVarInt(msg.arg);
                    },
                    buf -> new C2S_EmoteRequestPacket(buf.readByte(), buf.readUtf(64), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
