// Stand-in for PrimeAPI's C2S_MetronomePacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_MetronomePacket() implements CustomPacketPayload {
    public static final Type<C2S_MetronomePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "metronome"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
