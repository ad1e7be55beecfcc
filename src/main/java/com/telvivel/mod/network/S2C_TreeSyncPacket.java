/*
 * Server-to-client payload that syncs tree state as one JSON string under prime:pc_tree_sync.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client. Tree state as one JSON string. */
public record S2C_TreeSyncPacket(String json) implements CustomPacketPayload {
    public static final Type<S2C_TreeSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_tree_sync"));

    /**
     * Both sides cap the string at 262,144 characters, a quarter of the definitions packet's
     * limit; a longer state fails encoding instead of being cut.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_TreeSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeUtf(msg.json(), 262144),
            buf -> new S2C_TreeSyncPacket(buf.readUtf(262144))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
