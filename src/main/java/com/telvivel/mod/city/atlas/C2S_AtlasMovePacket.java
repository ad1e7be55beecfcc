/*
 * A client-to-server payload that carries a panel's string id, a view centre and span in blocks,
 * and a leave flag. Its stream codec is built from the private write and read pair below, and the
 * type ties the payload to its channel name.
 */
package com.telvivel.mod.city.atlas;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Where this client has moved a panel's view. Sent while it is moving, and
 * once more with {@code leave} set when the player steps away.
 */
public record C2S_AtlasMovePacket(String id, double x, double z, double span, boolean leave)
        implements CustomPacketPayload {
    public static final Type<C2S_AtlasMovePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "atlas_move"));

    public static final StreamCodec<FriendlyByteBuf, C2S_AtlasMovePacket> STREAM_CODEC =
            StreamCodec.of(C2S_AtlasMovePacket::write, C2S_AtlasMovePacket::read);

    private static void write(FriendlyByteBuf buf, C2S_AtlasMovePacket msg) {
        // The id is limited to 32 characters, and read uses the same limit. An id longer than that
        // is refused by the buffer when it is written.
        buf.writeUtf(msg.id, 32);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.z);
        buf.writeDouble(msg.span);
        buf.writeBoolean(msg.leave);
    }

    /**
     * Read takes the fields in the order write puts them: the id, then the doubles x, z and span,
     * then the flag. Both sides must change together.
     */
    private static C2S_AtlasMovePacket read(FriendlyByteBuf buf) {
        return new C2S_AtlasMovePacket(buf.readUtf(32), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
