/*
 * Encoded as a single boolean under the pov id; the payload carries no other state.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: whether the local player is in first-person view. */
public record C2S_PovPacket(boolean firstPerson) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2S_PovPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "pov")
    );

    /**
     * writeBoolean emits one byte, 1 for true and 0 for false, and readBoolean treats any nonzero
     * byte as true.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_PovPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeBoolean(pkt.firstPerson()),
            buf -> new C2S_PovPacket(buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
