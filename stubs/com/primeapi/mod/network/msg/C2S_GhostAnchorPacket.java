// Stand-in for PrimeAPI's C2S_GhostAnchorPacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_GhostAnchorPacket() implements CustomPacketPayload {
    public static final Type<C2S_GhostAnchorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "ghost_anchor"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
