// Stand-in for PrimeAPI's C2S_SludgeBombPacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_SludgeBombPacket(double x, double y, double z) implements CustomPacketPayload {
    public static final Type<C2S_SludgeBombPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "sludge_bomb"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
