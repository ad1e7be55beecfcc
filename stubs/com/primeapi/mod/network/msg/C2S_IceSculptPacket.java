// Stand-in for PrimeAPI's C2S_IceSculptPacket: the message the client sends; the server's handling is not rebuilt.
package com.primeapi.mod.network.msg;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_IceSculptPacket() implements CustomPacketPayload {
    public static final Type<C2S_IceSculptPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "ice_sculpt"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
