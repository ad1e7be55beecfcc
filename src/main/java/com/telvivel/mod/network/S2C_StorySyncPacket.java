/*
 * Sends two flags and one counter, written as a boolean, a VarInt and a boolean, and read back in
 * that order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Per-player story state snapshot sent to the client. */
public record S2C_StorySyncPacket(boolean trueName, int felled, boolean started) implements CustomPacketPayload {
    public static final Type<S2C_StorySyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "story_sync"));

    public static final StreamCodec<FriendlyByteBuf, S2C_StorySyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBoolean(msg.trueName());
                        // The felled count is a VarInt, so a value under 128 takes one byte, while
                        // 200, for example, needs two.
                        buf.writeVarInt(msg.felled());
                        buf.writeBoolean(msg.started());
                    },
                    buf -> new S2C_StorySyncPacket(
                            buf.readBoolean(), buf.readVarInt(), buf.readBoolean())
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
