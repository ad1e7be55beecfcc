/*
 * Tells the client an ability slot and its cooldown in ticks, sent as two VarInts.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: ability {@code slot} with a cooldown of
 * {@code cooldownTicks} ticks.
 */
public record S2C_AbilityFeedbackPacket(int slot, int cooldownTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AbilityFeedbackPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pc_ability_feedback"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AbilityFeedbackPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeVarInt(m.slot());
                        // VarInts keep small values short: a cooldown of 100 ticks takes one byte,
                        // 200 takes two.
                        buf.writeVarInt(m.cooldownTicks());
                    },
                    buf -> new S2C_AbilityFeedbackPacket(buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
