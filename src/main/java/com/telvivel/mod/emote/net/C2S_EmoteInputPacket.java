/*
 * Carries a player's input during an emote session to the server, encoded by STREAM_CODEC as a
 * varint session id followed by one byte each for kind and value.
 */
package com.telvivel.mod.emote.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Mid-animation minigame input (RPS pick / mash tap). */
public record C2S_EmoteInputPacket(int sessionId, int kind, int value) implements CustomPacketPayload {

    public static final int RPS_PICK = 0;
    public static final int MASH = 1;

    public static final Type<C2S_EmoteInputPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_input"));

    public static final StreamCodec<FriendlyByteBuf, C2S_EmoteInputPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.sessionId);
                        // kind and value each go out as a single byte and readByte sign-extends on
                        // decode, so only -128..127 come back unchanged; e.g. 200 reads back as
                        // -56.
                        buf.writeByte(msg.kind);
                        buf.writeByte(msg.value);
                    },
                    buf -> new C2S_EmoteInputPacket(buf.readVarInt(), buf.readByte(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
