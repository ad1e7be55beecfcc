// Stand-in for PrimeAPI's C2S_GhostPhasePacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_GhostPhasePacket() implements CustomPacketPayload {
    public static final Type<C2S_GhostPhasePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "ghost_phase"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
