// Stand-in for PrimeAPI's C2S_ClairvoyancePacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_ClairvoyancePacket() implements CustomPacketPayload {
    public static final Type<C2S_ClairvoyancePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "clairvoyance"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
