/*
 * Sends one action string from client to server under the c2s_trial_action id, capped at 96
 * characters.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: perform a trial action. */
public record C2S_TrialActionPacket(String action) implements CustomPacketPayload {

    public static final Type<C2S_TrialActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "c2s_trial_action"));

    /**
     * The 96-character cap appears in both lambdas. A string over it throws when written, and the
     * same limit is checked when read, so the two numbers must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_TrialActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.action, 96),
                    buf -> new C2S_TrialActionPacket(buf.readUtf(96)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
