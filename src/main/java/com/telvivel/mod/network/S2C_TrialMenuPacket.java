/*
 * Server-to-client payload delivering the trial menu data as a single JSON string under
 * prime:s2c_trial_menu.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: one JSON blob with the trial menu data. */
public record S2C_TrialMenuPacket(String json) implements CustomPacketPayload {
    public static final Type<S2C_TrialMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_trial_menu"));

    /**
     * 32767 matches the buffer's default string limit, so this cap is no tighter than a plain
     * writeUtf; menu JSON above it makes encoding throw.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_TrialMenuPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUtf(msg.json(), 32767),
                    buf -> new S2C_TrialMenuPacket(buf.readUtf(32767))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
