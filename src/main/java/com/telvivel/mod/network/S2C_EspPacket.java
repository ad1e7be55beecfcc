/*
 * Asks the client to highlight a named group of blocks and entities for a number of ticks. The
 * wire order is group name, duration, then two counted sections: block entries as a packed long
 * position plus an int colour, and entity entries as a varint id plus an int colour. The decoder
 * reads in that same order and bounds each claimed count before allocating.
 */
package com.telvivel.mod.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server wants blocks or entities highlighted for a while, as one named group.
 *  Two parallel colour lists: one per packed block position, one per entity id. */
public record S2C_EspPacket(String group, int durationTicks, long[] blockPositions,
                            int[] blockColors, int[] entityIds, int[] entityColors)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_EspPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_esp"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EspPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUtf(msg.group);
                        buf.writeVarInt(msg.durationTicks);
                        // The block count comes from blockPositions alone, so blockColors must be
                        // at least as long or the indexing throws; any extra colours are not sent.
                        buf.writeVarInt(msg.blockPositions.length);
                        for (int i = 0; i < msg.blockPositions.length; i++) {
                            buf.writeLong(msg.blockPositions[i]);
                            buf.writeInt(msg.blockColors[i]);
                        }
                        // The same rule holds for entities: entityColors needs at least
                        // entityIds.length entries.
                        buf.writeVarInt(msg.entityIds.length);
                        for (int i = 0; i < msg.entityIds.length; i++) {
                            buf.writeVarInt(msg.entityIds[i]);
                            buf.writeInt(msg.entityColors[i]);
                        }
                    },
                    buf -> {
                        String group = buf.readUtf();
                        int durationTicks = buf.readVarInt();
                        // The count is checked against readableBytes before either array is
                        // allocated, so a bad varint raises DecoderException instead of forcing a
                        // huge allocation. With 30 readable bytes the bound is 30 / 12 = 2, so a
                        // claim of 3 fails. This is only an upper bound, because it ignores the
                        // bytes the entity section still needs.
                        int n = buf.readVarInt();
                        // each block entry is a long position plus an int colour
                        if (n < 0 || n > buf.readableBytes() / 12) {
                            throw new DecoderException("ESP packet claims " + n + " block entries");
                        }
                        long[] positions = new long[n];
                        int[] posColors = new int[n];
                        for (int i = 0; i < n; i++) {
                            positions[i] = buf.readLong();
                            posColors[i] = buf.readInt();
                        }
                        // Five bytes is the least one entity entry can use, so this bound never
                        // rejects a genuine count. With 12 bytes left, at most 12 / 5 = 2 entries
                        // are accepted.
                        int m = buf.readVarInt();
                        // each entity entry is at least a one-byte varint id plus an int colour
                        if (m < 0 || m > buf.readableBytes() / 5) {
                            throw new DecoderException("ESP packet claims " + m + " entity entries");
                        }
                        int[] entityIds = new int[m];
                        int[] entityColors = new int[m];
                        for (int i = 0; i < m; i++) {
                            entityIds[i] = buf.readVarInt();
                            entityColors[i] = buf.readInt();
                        }
                        return new S2C_EspPacket(group, durationTicks, positions, posColors, entityIds, entityColors);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
