/*
 * Server-to-client payload holding all tree definitions as one JSON string, sent under
 * prime:pc_tree_defs.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client. Carries the tree definitions as one JSON string,
 *  capped at ~1M characters. */
public record S2C_TreeDefsPacket(String json) implements CustomPacketPayload {
    public static final Type<S2C_TreeDefsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_tree_defs"));

    /**
     * The 1,048,576-character cap (2^20) is written out twice, once for write and once for read;
     * change both together or the two sides will disagree on valid lengths.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_TreeDefsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeUtf(msg.json(), 1_048_576),
            buf -> new S2C_TreeDefsPacket(buf.readUtf(1_048_576))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
