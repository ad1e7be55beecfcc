/*
 * Sends one ability id string from client to server under the pc_sigil_focus id. The body holds
 * nothing else.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: set the focused ability ID. */
public record C2S_SigilFocusPacket(String abilityId) implements CustomPacketPayload {

    public static final Type<C2S_SigilFocusPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_sigil_focus"));

    /**
     * The body is one length-prefixed string. Writing and reading both use the default
     * 32767-character limit, so the two ends agree on the largest accepted id.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SigilFocusPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.abilityId),
                    buf -> new C2S_SigilFocusPacket(buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
