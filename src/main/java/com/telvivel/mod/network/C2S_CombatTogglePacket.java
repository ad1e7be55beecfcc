/*
 * Carries no data, so the packet's arrival under pc_combat_toggle is itself the request.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: toggle combat mode. The payload is empty.
 */
public record C2S_CombatTogglePacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_CombatTogglePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pc_combat_toggle"));

    /**
     * StreamCodec.unit writes no bytes and decodes every packet to this one shared instance. That
     * only works because the record has no fields.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_CombatTogglePacket> STREAM_CODEC = StreamCodec.unit(
            new C2S_CombatTogglePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
