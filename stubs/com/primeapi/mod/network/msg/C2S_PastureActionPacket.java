// Stand-in for PrimeAPI's C2S_PastureActionPacket: a stall screen's action (PastureActions.Action
// ordinal) on the stall at pos; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_PastureActionPacket(BlockPos pos, int action, UUID target, long value, String text) implements CustomPacketPayload {
    public static final Type<C2S_PastureActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pasture_action"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
