/*
 * Pairs a block position with a direction code for the client, written as a packed position
 * followed by one byte.
 */
package com.telvivel.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: a climb flip at this block. {@code dir} is sent as a single byte. */
public record S2C_ClimbFlipPacket(BlockPos pos, int dir) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_ClimbFlipPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "climb_flip"));

    public static final StreamCodec<FriendlyByteBuf, S2C_ClimbFlipPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBlockPos(msg.pos);
                        // writeByte keeps only the low 8 bits and readByte sign-extends, so dir
                        // comes back unchanged only in -128..127; for example, 200 is read back as
                        // -56.
                        buf.writeByte(msg.dir);
                    },
                    buf -> new S2C_ClimbFlipPacket(buf.readBlockPos(), buf.readByte())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
